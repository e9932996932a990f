/*
 * Manages user accounts in a SQL database reached through a JDBCDataStoreConnection. It reads all
 * users or one user into Hashtables keyed by the column-name constants, updates or adds a user,
 * and deletes a user's sync rows and, optionally, folder rows. Each method gets a connection from
 * the shared data store, keeps it in the connection field and closes it on its success path.
 * updateUser and addUser first switch the data store to the admin name and password, so
 * setAdminName and setAdminPassword must be called before them. Both also change or create a
 * database-level account for the user, and addUser mails a generated password before inserting the
 * row.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderConnection;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class UserAccess {

    /**
     * Each constant serves both as a column name in the users table and as the key for that column
     * in the user Hashtables passed in and out of this class.
     */
    public static final String username = "username";
    public static final String fullname = "fullname";
    public static final String password = "password";
    public static final String email = "email";

    public static final String timezone = "timezone";
    public static final String shareinfo = "shareinfo";
    public static final String startweek = "startweek";
    public static final String dateformat = "dateformat";
    public static final String timeformat = "timeformat";
    public static final String devicetype = "devicetype";
    public static final String displayname = "displayname";
    public static final String displayphone = "displayphone";
    public static final String cellphone = "cellphone";
    public static final String locale = "locale";
    public static final String carrier = "carrier";


    /**
     * Holds the connection of the most recent call; every method replaces it with a fresh one from
     * ds rather than reusing an earlier one.
     */
    private Connection connection = null;
    private JDBCDataStoreConnection ds = null;
    DataFolderConnection dataFolderConnection = null;

    /**
     * Credentials that updateUser and addUser set on the data store before connecting; they stay
     * null until the setters are called.
     */
    private String adminName = null;
    private String adminPassword = null;
    private String mailServer = "mail.examplesoft.example";
    private String fromMailAddress = "customerservice@examplesoft.example";

    /**
     * One static SecureRandom shared by all instances; it is the only source of the generated
     * passwords.
     */
    private static Random random = new SecureRandom();


    /**
     * Keeps a reference to the data store, not a copy, so the credential changes made by
     * updateUser and addUser also affect every other holder of the same data store.
     */
    public UserAccess(final JDBCDataStoreConnection aDS) {
        ds = aDS;
    }

    /**
     * Get the user list
     *
     * @return List of Users
     */
    public Vector getUsers(String sortType,String orderDirection) {
        // Builds one Hashtable per row; the sort and order arguments play no part in the query, so
        // rows come back in whatever order the database returns them.
        Vector usersV = new Vector();

        try {
            connection = ds.getConnection();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            String sqlStatement = "SELECT * FROM users";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sqlStatement);

            while (resultSet.next()) {
                Hashtable userT = new Hashtable();
                // The null checks are needed because Hashtable.put throws NullPointerException on
                // a null value; a NULL column simply leaves its key out of the map.
                if (resultSet.getString(username) != null )userT.put(username,resultSet.getString(username));
                if (resultSet.getString(fullname) != null )userT.put(fullname,resultSet.getString(fullname));
                if (resultSet.getString(password) != null )userT.put(password,resultSet.getString(password));
                if (resultSet.getString(email) != null )userT.put(email,resultSet.getString(email));
                // getInt returns 0 for SQL NULL, so both a NULL and a stored 0 timezone leave the
                // key out, and callers see no timezone entry in either case.
                if (resultSet.getInt(timezone) != 0 )userT.put(timezone,new Integer(resultSet.getInt(timezone)));
                if (resultSet.getString(shareinfo) != null )userT.put(shareinfo,resultSet.getString(shareinfo));
                if (resultSet.getString(startweek) != null )userT.put(startweek,resultSet.getString(startweek));
                if (resultSet.getString(dateformat) != null )userT.put(dateformat,resultSet.getString(dateformat));
                if (resultSet.getString(timeformat) != null )userT.put(timeformat,resultSet.getString(timeformat));
                if (resultSet.getString(devicetype) != null )userT.put(devicetype,resultSet.getString(devicetype));
                if (resultSet.getString(displayname) != null )userT.put(displayname,resultSet.getString(displayname));
                if (resultSet.getString(displayphone) != null )userT.put(displayphone,resultSet.getString(displayphone));
                if (resultSet.getString(cellphone) != null )userT.put(cellphone,resultSet.getString(cellphone));
                if (resultSet.getString(locale) != null )userT.put(locale,resultSet.getString(locale));
                if (resultSet.getString(carrier) != null )userT.put(carrier,resultSet.getString(carrier));

                usersV.add(userT);
            }
            // Reached only when every row was read without error; on an SQLException the exception
            // is wrapped in a RuntimeException and thrown instead.
            connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return usersV;

    }

    public void closeUser() {
    }

    public void setAdminName(String aName) {
        this.adminName = aName;

    }

    public void setAdminPassword(String aPassword) {
        this.adminPassword = aPassword;

    }

    public void setMailServer(String aMailServer) {
        this.mailServer = aMailServer;

    }

    public void setFromMailAddress(String aFromMailAddress) {
        this.fromMailAddress = aFromMailAddress;

    }


    public void clearDataBase(boolean content,Vector folders,Hashtable userT) {
        try {
            connection = ds.getConnection();
            // Removes the user's rows from the sync anchor table and then the sync map table, both
            // matched on LoginID against the username entry of userT.
            PreparedStatement stmt = connection.prepareStatement("DELETE FROM calmezo_sdsc_syncanchors where calmezo_sdsc_syncanchors.LoginID=?");
            stmt.setString(1, (String)userT.get(username));
            stmt.executeUpdate();
            stmt = connection.prepareStatement("DELETE FROM calmezo_sdsc_map where calmezo_sdsc_map.LoginID=?");
            stmt.setString(1, (String)userT.get(username));
            stmt.executeUpdate();
            
            // When content is false only the sync state above is removed and the folder tables
            // keep the user's data.
            if( content ) {
                // Remove all folder/data
                for (int i=0;i<folders.size();i++) {
                    System.out.println("DELETE FROM "+(String)folders.get(i)+" where "+(String)folders.get(i)+".LoginID='"+(String)userT.get(username)+"'");
                    // Each element of folders is a table name; it is spliced into the SQL text
                    // because table names cannot be bound parameters, while the LoginID value is
                    // still bound.
                    stmt = connection.prepareStatement("DELETE FROM "+(String)folders.get(i)+" where "+(String)folders.get(i)+".LoginID=?");
                    stmt.setString(1, (String)userT.get(username));
                    stmt.executeUpdate();
                }
            }
             connection.close();
        } catch (Exception e) {
            System.out.println("***************Couldn't delete from database ++++++++++++++++++++++");
        }
    }


    /**
     * get information for one user
     *
     * @return Hashtable with user information
     */
    public Hashtable getUserItem(String entryID)  {

        Hashtable userT = new Hashtable();


        try {
            connection = ds.getConnection();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            // The username column is matched through a bound parameter, so entryID is passed as
            // data.
            String sqlStatement = "SELECT * FROM users WHERE "+ username+" = ?" ;
            PreparedStatement statement = connection.prepareStatement(sqlStatement);
            statement.setString(1, entryID);
            ResultSet resultSet = statement.executeQuery();

            // If several rows matched, a later row's non-null columns would overwrite earlier
            // values in the same Hashtable.
            while (resultSet.next()) {
                if (resultSet.getString(username) != null )userT.put(username,resultSet.getString(username));
                if (resultSet.getString(password) != null )userT.put(password,resultSet.getString(password));
                if (resultSet.getString(email) != null )userT.put(email,resultSet.getString(email));
                if (resultSet.getString(fullname) != null )userT.put(fullname,resultSet.getString(fullname));
                if (resultSet.getInt(timezone) != 0 )userT.put(timezone,new Integer(resultSet.getInt(timezone)));
                if (resultSet.getString(shareinfo) != null )userT.put(shareinfo,resultSet.getString(shareinfo));
                if (resultSet.getString(startweek) != null )userT.put(startweek,resultSet.getString(startweek));
                if (resultSet.getString(dateformat) != null )userT.put(dateformat,resultSet.getString(dateformat));
                if (resultSet.getString(timeformat) != null )userT.put(timeformat,resultSet.getString(timeformat));
                if (resultSet.getString(devicetype) != null )userT.put(devicetype,resultSet.getString(devicetype));
                if (resultSet.getString(displayname) != null )userT.put(displayname,resultSet.getString(displayname));
                if (resultSet.getString(displayphone) != null )userT.put(displayphone,resultSet.getString(displayphone));
                if (resultSet.getString(cellphone) != null )userT.put(cellphone,resultSet.getString(cellphone));
                if (resultSet.getString(locale) != null )userT.put(locale,resultSet.getString(locale));
                if (resultSet.getString(carrier) != null )userT.put(carrier,resultSet.getString(carrier));
            }
            connection.close();
        } catch (SQLException e) {
            // An SQLException is swallowed, so the caller receives whatever was collected so far,
            // often an empty Hashtable, and cannot tell a failure from an unknown user.
            ;
        }

        return userT;
    }


    /**
     * modify user
     *
     * @param userT
     * @return boolean
     */
    public boolean updateUser(Hashtable userT) {
        try {
            // Switches the shared data store to the admin account before connecting; if connecting
            // fails, false is returned and the data store is left on the admin credentials.
            ds.setUsername(adminName);
            ds.setPassword(adminPassword);
            connection = ds.getConnection();
        } catch (Exception e) {
            return false;
        }

        try {

            PreparedStatement statement = null;

            // Parameters 1 to 14 are the settable columns in the order listed and 15 is the
            // username in the WHERE clause; an unknown username updates zero rows and execution
            // still goes on.
            statement = connection.prepareStatement("UPDATE users SET password= ?,fullname= ?,email= ?,timezone= ?,shareinfo= ?,startweek= ?,dateformat= ?,timeformat= ?,devicetype= ?,displayname= ?,displayphone= ?,cellphone= ?,locale= ?,carrier= ? WHERE username = ?");

            if (userT.get(password) == null) statement.setNull(1, Types.VARCHAR);
            else statement.setString(1,(String)userT.get(password));

            if (userT.get(fullname) == null) statement.setNull(2, Types.VARCHAR);
            else statement.setString(2,(String)userT.get(fullname));

            if (userT.get(email) == null) statement.setNull(3, Types.VARCHAR);
            else statement.setString(3,(String)userT.get(email));

            if (userT.get(timezone) == null) statement.setNull(4, Types.INTEGER);
            else statement.setInt(4,((Integer)userT.get(timezone)).intValue());

            // A missing shareinfo is written as "no" and a missing startweek as "monday" instead
            // of NULL, matching the defaults addUser uses.
            if (userT.get(shareinfo) == null) statement.setString(5,"no");
            else statement.setString(5,(String)userT.get(shareinfo));

            if (userT.get(startweek) == null) statement.setString(6,"monday");
            else statement.setString(6,(String)userT.get(startweek));

            if (userT.get(dateformat) == null) statement.setNull(7, Types.VARCHAR);
            else statement.setString(7,(String)userT.get(dateformat));

            if (userT.get(timeformat) == null) statement.setNull(8, Types.VARCHAR);
            else statement.setString(8,(String)userT.get(timeformat));

            if (userT.get(devicetype) == null) statement.setNull(9, Types.VARCHAR);
            else statement.setString(9,(String)userT.get(devicetype));

            if (userT.get(displayname) == null) statement.setNull(10, Types.VARCHAR);
            else statement.setString(10,(String)userT.get(displayname));

            if (userT.get(displayphone) == null) statement.setNull(11, Types.VARCHAR);
            else statement.setString(11,(String)userT.get(displayphone));

            if (userT.get(cellphone) == null) statement.setNull(12, Types.VARCHAR);
            else statement.setString(12,(String)userT.get(cellphone));

            if (userT.get(locale) == null) statement.setNull(13, Types.VARCHAR);
            else statement.setString(13,(String)userT.get(locale));

            if (userT.get(carrier) == null) statement.setNull(14, Types.VARCHAR);
            else statement.setString(14,(String)userT.get(carrier));

            statement.setString(15,(String)userT.get(username));

            statement.executeUpdate();

            // Sets the database login of the same name to the password just stored in the users
            // table; both values are passed through ds.escapeSQLString because they are spliced
            // into the statement text.
            connection.createStatement().executeUpdate("set password for '"+ds.escapeSQLString(connection, (String)userT.get(username))+"'@localhost"+"=PASSWORD('"+ds.escapeSQLString(connection, (String)userT.get(password))+"')");
            connection.close();

        } catch (SQLException e) {
            System.out.println("Caught SqlException in:: "+"set password for "+(String)userT.get(username)+"@localhost");
            return false;
        }
        // After success the data store is switched to the updated user's name and new password, so
        // later connections from it log in as that user rather than as admin.
        ds.setUsername((String) userT.get(username));
        ds.setPassword((String) userT.get(password));

        return true;
    }

    /**
     * add user
     *
     * @param userT
     * @return boolean
     */
    public boolean addUser(Hashtable userT) {
        // Stays true; every failure path returns false directly.
        boolean result = true;
        try {
            ds.setUsername(adminName);
            ds.setPassword(adminPassword);
            connection = ds.getConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //Check whether user is already existing
        try{
            // A row with the same username makes addUser return false before any password is
            // generated or any mail is sent.
            PreparedStatement stmt=connection.prepareStatement("SELECT * from users where "+username+"=?");
            stmt.setString(1,(String)userT.get(username));
            ResultSet rs=stmt.executeQuery();
            if (rs.next() ) {
                connection.close();
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        // Overwrites any password in the caller's Hashtable with a generated one, so the caller's
        // table holds the new password after the call.
        userT.put(password,createNewPassword());

        // The password mail goes out before the user is written, so that a mail that fails leaves
        // no account behind and the same name can be tried again.
        Properties props = new Properties(System.getProperties());
        // The system properties act as defaults, and the host set here takes precedence over any
        // mail.smtp.host among them.
        props.put("mail.smtp.host", mailServer);

        {
          props.put("mail.smtp.auth", "true");
          }

        Authenticator auth = new SMTPAuthenticator();
        // Session.getDefaultInstance returns the JVM-wide default session, which is built from the
        // properties and authenticator of the first call that creates it.
        Session mailSession = Session.getDefaultInstance(props, auth);


            try {
                Message msg = new MimeMessage(mailSession);
                msg.setFrom(new InternetAddress(fromMailAddress));
                // The email entry may hold several comma-separated addresses; parse with strict
                // set to false applies looser syntax checks.
                msg.setRecipients(Message.RecipientType.TO,
                          InternetAddress.parse((String) userT.get(email), false));

                msg.setSubject("Examplesoft Registration");
                String text = "Dear {0},\n\nThank you for registering with Examplesoft. Your new site password is:\n\n{1}\n\nPlease save this email for future reference.\n\nKind Regards,\n\nExamplesoft\nhttp://www.examplesoft.example/";
                // In the template, {0} is filled with the username and {1} with the generated
                // password.
                msg.setText(MessageFormat.format(text, (String) userT.get(username), (String) userT.get(password)));

                msg.setSentDate(new Date());
                Transport.send(msg);

            } catch (MessagingException mex) {
                mex.printStackTrace();
                // Closes the connection before returning false, ignoring a failure to close,
                // because no user row has been written at this point.
                try { connection.close(); } catch (SQLException e) {}
                return false;
            }

        try {
            PreparedStatement statement = null;
            // Parameter 1 is the username, and 2 to 15 follow the column list, with the same NULL
            // handling and "no"/"monday" defaults as updateUser.
            statement = connection.prepareStatement("INSERT INTO users  (username,password,fullname,email,timezone,shareinfo,startweek,dateformat,timeformat,devicetype,displayname,displayphone,cellphone,locale,carrier ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
              statement.setString(1, (String)userT.get(username) );

            if (userT.get(password) == null) statement.setNull(2, Types.VARCHAR);
            else statement.setString(2,(String)userT.get(password));

            if (userT.get(fullname) == null) statement.setNull(3, Types.VARCHAR);
            else statement.setString(3,(String)userT.get(fullname));

            if (userT.get(email) == null) statement.setNull(4, Types.VARCHAR);
            else statement.setString(4,(String)userT.get(email));

            if (userT.get(timezone) == null) statement.setNull(5, Types.INTEGER);
            else statement.setInt(5,((Integer)userT.get(timezone)).intValue());

            if (userT.get(shareinfo) == null) statement.setString(6,"no");
            else statement.setString(6,(String)userT.get(shareinfo));

            if (userT.get(startweek) == null) statement.setString(7,"monday");
            else statement.setString(7,(String)userT.get(startweek));

            if (userT.get(dateformat) == null) statement.setNull(8, Types.VARCHAR);
            else statement.setString(8,(String)userT.get(dateformat));

            if (userT.get(timeformat) == null) statement.setNull(9, Types.VARCHAR);
            else statement.setString(9,(String)userT.get(timeformat));

            if (userT.get(devicetype) == null) statement.setNull(10, Types.VARCHAR);
            else statement.setString(10,(String)userT.get(devicetype));

            if (userT.get(displayname) == null) statement.setNull(11, Types.VARCHAR);
            else statement.setString(11,(String)userT.get(displayname));

            if (userT.get(displayphone) == null) statement.setNull(12, Types.VARCHAR);
            else statement.setString(12,(String)userT.get(displayphone));

            if (userT.get(cellphone) == null) statement.setNull(13, Types.VARCHAR);
            else statement.setString(13,(String)userT.get(cellphone));

            if (userT.get(locale) == null) statement.setNull(14, Types.VARCHAR);
            else statement.setString(14,(String)userT.get(locale));

            if (userT.get(carrier) == null) statement.setNull(15, Types.VARCHAR);
            else statement.setString(15,(String)userT.get(carrier));

            statement.executeUpdate();

            // Gives the new user the single fixed role written in the statement; the username is
            // the only bound value.
            PreparedStatement roleStatement = connection.prepareStatement("INSERT INTO userroles  values (?,'calmezo')");
            roleStatement.setString(1,(String)userT.get(username));
            roleStatement.executeUpdate();

            // Creates the database login for the user, limited to localhost, with data rights on
            // every table of the schema and the generated password; values are escaped because
            // they are spliced into the text.
            connection.createStatement().executeUpdate("GRANT SELECT, INSERT, UPDATE, DELETE ON CalmeZoNet.* TO '"+ ds.escapeSQLString(connection, (String) userT.get(username))+"'@localhost IDENTIFIED BY '"+ds.escapeSQLString(connection, (String) userT.get(password)) +"'");

            connection.close();

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }



        return result;
    }

    /**
     * Supplies fixed SMTP credentials to the mail session, needed because mail.smtp.auth is set to
     * true in addUser.
     */
    private static class SMTPAuthenticator extends javax.mail.Authenticator {
    public PasswordAuthentication getPasswordAuthentication() {
        String username = "customerservice";
        String password = "SMTP_PASSWORD";
        return new PasswordAuthentication(username, password);
        }
    }

    private static String createNewPassword() {
        // The sum is computed in int and wraps: a draw of 0 gives -2146483649 and the largest
        // draw, 2146483646, gives -3, so every result is negative and Math.abs yields 3 to
        // 2146483649, written in base 36 with at most six characters.
        final int intPassword = random.nextInt(2146483647) + Integer.MAX_VALUE + 1000000;
        return Integer.toString(Math.abs(intPassword), 36);
    }

}
