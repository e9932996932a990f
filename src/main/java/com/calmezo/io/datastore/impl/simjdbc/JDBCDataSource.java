package com.calmezo.io.datastore.impl.simjdbc;

/**
 * The jdbc store's DataSource, for this package's connection factory.
 */
public class JDBCDataSource extends com.calmezo.io.datastore.impl.jdbc.JDBCDataSource {

    /**
     * @param jdbcUrl - a JDBC URL, e.g. "jdbc:mariadb://127.0.0.1:3317/CalmeZoNet"
     */
    public JDBCDataSource(String jdbcUrl) {
        // All behaviour comes from the jdbc package's JDBCDataSource.
        super(jdbcUrl);
    }
}
