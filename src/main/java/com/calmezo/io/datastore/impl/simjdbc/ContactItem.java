/*
 * Turns one contact held as vCard bytes into a row of a contact table over JDBC.
 * getInsertStatement and getUpdateStatement each call parseVCard first. parseVCard fills the
 * protected m_ fields from the card's N, TITLE, ROLE, ORG, ADR, TEL, EMAIL, URL, BDAY and NOTE
 * properties. Each builder then binds those fields, as strings or SQL NULL, to a prepared
 * statement whose column list is built from the public name constants. The table name, the
 * connection, the login name and the row id come from the inherited data folder connection and id
 * field, and each builder returns its statement without executing it.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Holds one contact's parsed values between parseVCard and the statement builders. The string
 * constants are also the SQL column names concatenated into both statements, so changing a
 * constant's value changes which table column is written.
 */
public class ContactItem extends JDBCDataElement {

	/**
	 * ObjectID
	 */
	public static final String ObjectID = "ObjectID";

	/**
	 * LastName
	 */
	public static final String LastName = "LastName";

	/**
	 * FirstName
	 */
	public static final String FirstName = "FirstName";

	/**
	 * NameTitle
	 */
	public static final String NameTitle = "NameTitle";

	/**
	 * HomeAddress
	 */
	public static final String HomeAddress = "HomeAddress";

	/**
	 * HomeCity
	 */
	public static final String HomeCity = "HomeCity";

	/**
	 * HomeState
	 */
	public static final String HomeState = "HomeState";

	/**
	 * HomeZip
	 */
	public static final String HomeZip = "HomeZip";

	/**
	 * HomeCountry
	 */
	public static final String HomeCountry = "HomeCountry";

	/**
	 * WorkAddress
	 */
	public static final String WorkAddress = "WorkAddress";

	/**
	 * WorkCity
	 */
	public static final String WorkCity = "WorkCity";

	/**
	 * WorkState
	 */
	public static final String WorkState = "WorkState";

	/**
	 * WorkZip
	 */
	public static final String WorkZip = "WorkZip";

	/**
	 * WorkCountry
	 */
	public static final String WorkCountry = "WorkCountry";

	/**
	 * OtherAddress
	 */
	public static final String OtherAddress = "OtherAddress";

	/**
	 * OtherCity
	 */
	public static final String OtherCity = "OtherCity";

	/**
	 * OtherState
	 */
	public static final String OtherState = "OtherState";

	/**
	 * OtherZip
	 */
	public static final String OtherZip = "OtherZip";

	/**
	 * OtherCountry
	 */
	public static final String OtherCountry = "OtherCountry";

	/**
	 * Company
	 */
	public static final String Company = "Company";

	/**
	 * Email1Address
	 */
	public static final String Email1Address = "Email1Address";

	/**
	 * Email2Address
	 */
	public static final String Email2Address = "Email2Address";

	/**
	 * WebAddress
	 */
	public static final String WebAddress = "WebAddress";

	/**
	 * HomeTelephoneNumber
	 */
	public static final String HomeTelephoneNumber = "HomeTelephoneNumber";

	/**
	 * BusinessTelephoneNumber
	 */
	public static final String BusinessTelephoneNumber =
			"BusinessTelephoneNumber";

	/**
	 * MobileTelephoneNumber
	 */
	public static final String MobileTelephoneNumber =
			"MobileTelephoneNumber";

	/**
	 * OtherTelephoneNumber
	 */
	public static final String OtherTelephoneNumber =
			"OtherTelephoneNumber";

	/**
	 * FaxTelephoneNumber
	 */
	public static final String FaxTelephoneNumber = "FaxTelephoneNumber";

	/**
	 * DisplayNumberFlag
	 */
	public static final String DisplayNumberFlag = "DisplayNumberFlag";

	/**
	 * HomeFax
	 */
	public static final String HomeFax = "HomeFax";

	/**
	 * OtherFax
	 */
	public static final String OtherFax = "OtherFax";

	/**
	 * PagerTelephoneNumber
	 */
	public static final String PagerTelephoneNumber = "PagerTelephoneNumber";

	/**
	 * Prefix
	 */
	public static final String Prefix = "Prefix";

	/**
	 * Suffix
	 */
	public static final String Suffix = "Suffix";

	/**
	 * Role
	 */
	public static final String Role = "Role";

	/**
	 * MiddleName
	 */
	public static final String MiddleName = "MiddleName";

	/**
	 * BirthDay
	 */
	public static final String BirthDay = "BirthDay";

	/**
	 * Notes
	 */
	public static final String Notes = "Notes";

	/**
	 * CreationTime
	 */
	public static final String CreationTime = "CreationTime";

	/**
	 * LastModificationTime
	 */
	public static final String LastModificationTime = "LastModificationTime";

	/**
	 * Parsed contact values, each null until parseVCard assigns it; null is bound as SQL NULL.
	 * Nothing clears these before a parse, so a second parseVCard on the same object keeps earlier
	 * values wherever the new card lacks the matching property or field.
	 */
	protected String m_lastName = null;
	protected String m_firstName = null;
	protected String m_nameTitle = null;
	protected String m_homeAddress = null;
	protected String m_homeCity = null;
	protected String m_homeState = null;
	protected String m_homeZip = null;
	protected String m_homeCountry = null;
	protected String m_workAddress = null;
	protected String m_workCity = null;
	protected String m_workState = null;
	protected String m_workZip = null;
	protected String m_workCountry = null;
	protected String m_otherAddress = null;
	protected String m_otherCity = null;
	protected String m_otherState = null;
	protected String m_otherZip = null;
	protected String m_otherCountry = null;
	protected String m_company = null;
	protected String m_webAddress = null;
	protected String m_email1Address = null;
	protected String m_email2Address = null;
	protected String m_businessTelephoneNumber = null;
	protected String m_homeTelephoneNumber = null;
	protected String m_mobileTelephoneNumber = null;
	protected String m_faxTelephoneNumber = null;
	protected String m_homeFax = null;
	protected String m_otherFax = null;
	protected String m_pagerTelephoneNumber = null;
	protected String m_otherTelephoneNumber = null;
	/**
	 * Set only by a TEL carrying TYPE=PREF, to one of home, work, other or cell. When several
	 * numbers are marked PREF, the last one in card order decides the flag.
	 */
	protected String m_displayNumberFlag = null;
	protected String m_prefix = null;
	protected String m_suffix = null;
	protected String m_role = null;
	protected String m_middleName = null;
	/**
	 * Holds the BDAY text exactly as the card gives it; it is never parsed into a date and is
	 * bound as VARCHAR.
	 */
	protected String m_birthday = null;
	protected String m_notes = null;

	private static final Log LOG = LogManager.getLog("JDBC-ContactItem");

	/**
	 * Builds the element from a result-set row through the superclass; no contact column is read
	 * here, so every m_ field stays null until parseVCard runs.
	 */
	public ContactItem(ResultSet rs,
			JDBCDataFolderConnection dataFolderConnection)
					throws SQLException {
		super(rs, dataFolderConnection);

	} // ContactItem( ResultSet rs )

	/**
	 * Creates an element that has no row behind it yet; its values come later from vCard bytes
	 * passed to a statement builder.
	 */
	public ContactItem( JDBCDataFolderConnection dataFolderConnection ) {
		super(dataFolderConnection);

	} // ContactItem( JDBCDataFolderConnection dataFolderConnection )

	@Override
	protected PreparedStatement getInsertStatement( byte[] data )
			throws IOException, SQLException {

		PreparedStatement prepStmt = null;

		// Table name and connection are looked up on each call; the casts require the JDBC data
		// folder and connection types, and any other implementation fails with ClassCastException.
		String tablename =
				((JDBCDataFolder) getDataFolderConnection()
						.getDataFolder()).getTableName();
		Connection conn =
				((JDBCDataFolderConnection) getDataFolderConnection())
						.getConnection();

		// parse data
		parseVCard( data );

		// The column order here fixes every parameter index below: ObjectID is 1, LoginID is 2,
		// and LastName 3 through Notes 39. The VALUES list has 8+8+8+8+7 = 39 placeholders. A
		// column added anywhere but the end shifts every later index in the setNull and setString
		// calls.
		prepStmt = conn.prepareStatement( new StringBuffer().append( "INSERT INTO " )
				.append( tablename ).append( " (" )
				.append( ObjectID ).append( "," )
				.append( "LoginID" ).append( ","  )
				.append( LastName ).append( "," )
				.append( FirstName ).append( "," )
				.append( NameTitle ).append( "," )
				.append( HomeAddress ).append( "," )
				.append( HomeCity ).append( "," )
				.append( HomeState ).append( "," )
				.append( HomeZip ).append( "," )
				.append( HomeCountry ).append( "," )
				.append( WorkAddress ).append( "," )
				.append( WorkCity ).append( "," )
				.append( WorkState ).append( "," )
				.append( WorkZip ).append( "," )
				.append( WorkCountry ).append( "," )
				.append( OtherAddress ).append( "," )
				.append( OtherCity ).append( "," )
				.append( OtherState ).append( "," )
				.append( OtherZip ).append( "," )
				.append( OtherCountry ).append( "," )
				.append( Company ).append( "," )
				.append( Email1Address ).append( "," )
				.append( Email2Address ).append( "," )
				.append( BusinessTelephoneNumber ).append( "," )
				.append( HomeTelephoneNumber ).append( "," )
				.append( MobileTelephoneNumber ).append( "," )
				.append( FaxTelephoneNumber ).append( "," )
				.append( HomeFax ).append( "," )
				.append( OtherFax ).append( "," )
				.append( PagerTelephoneNumber ).append( "," )
				.append( OtherTelephoneNumber ).append( "," )
				.append( DisplayNumberFlag ).append( "," )
				.append( WebAddress ).append( "," )
				.append( Prefix ).append( "," )
				.append( Suffix ).append( "," )
				.append( Role ).append( "," )
				.append( MiddleName ).append( "," )
				.append( BirthDay ).append( "," )
				.append( Notes )
				.append( " )" )
				.append( " VALUES (?, ?, ?, ?, ?, ?, ?, ?," )
				.append( " ?, ?, ?, ?, ?, ?, ?, ?," )
				.append( " ?, ?, ?, ?, ?, ?, ?, ?," )
				.append( " ?, ?, ?, ?, ?, ?, ?, ?," )
				.append( " ?, ?, ?, ?, ?, ?, ?)" )
					.toString() );

		// ObjectID
		prepStmt.setString( 1, id );
		
		// LoginID
		prepStmt.setString( 2, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername() );

		// Each value is bound with setNull and an explicit VARCHAR type rather than
		// setString(null), so the driver always receives a declared SQL type for a NULL parameter.
		if( m_lastName == null )
			prepStmt.setNull( 3, Types.VARCHAR );
		else
			prepStmt.setString( 3, m_lastName );

		if( m_firstName == null )
			prepStmt.setNull( 4, Types.VARCHAR );
		else
			prepStmt.setString( 4, m_firstName );

		if( m_nameTitle == null )
			prepStmt.setNull( 5, Types.VARCHAR );
		else
			prepStmt.setString( 5, m_nameTitle );

		if( m_homeAddress == null )
			prepStmt.setNull( 6, Types.VARCHAR );
		else
			prepStmt.setString( 6, m_homeAddress );

		if( m_homeCity == null )
			prepStmt.setNull( 7, Types.VARCHAR );
		else
			prepStmt.setString( 7, m_homeCity );

		if( m_homeState == null )
			prepStmt.setNull( 8, Types.VARCHAR );
		else
			prepStmt.setString( 8, m_homeState );

		if( m_homeZip == null )
			prepStmt.setNull( 9, Types.VARCHAR );
		else
			prepStmt.setString( 9, m_homeZip );

		if( m_homeCountry == null )
			prepStmt.setNull( 10, Types.VARCHAR );
		else
			prepStmt.setString( 10, m_homeCountry );
		
		if( m_workAddress == null )
			prepStmt.setNull( 11, Types.VARCHAR );
		else
			prepStmt.setString( 11, m_workAddress );

		if( m_workCity == null )
			prepStmt.setNull( 12, Types.VARCHAR );
		else
			prepStmt.setString( 12, m_workCity );
		
		if( m_workState == null )
			prepStmt.setNull( 13, Types.VARCHAR );
		else
			prepStmt.setString( 13, m_workState );

		if( m_workZip == null )
			prepStmt.setNull( 14, Types.VARCHAR );
		else
			prepStmt.setString( 14, m_workZip );
		
		if( m_workCountry == null )
			prepStmt.setNull( 15, Types.VARCHAR );
		else
			prepStmt.setString( 15, m_workCountry );
		
		if( m_otherAddress == null )
			prepStmt.setNull( 16, Types.VARCHAR );
		else
			prepStmt.setString( 16, m_otherAddress );

		if( m_otherCity == null )
			prepStmt.setNull( 17, Types.VARCHAR );
		else
			prepStmt.setString( 17, m_otherCity );
		
		if( m_otherState == null )
			prepStmt.setNull( 18, Types.VARCHAR );
		else
			prepStmt.setString( 18, m_otherState );

		if( m_otherZip == null )
			prepStmt.setNull( 19, Types.VARCHAR );
		else
			prepStmt.setString( 19, m_otherZip );
		
		if( m_otherCountry == null )
			prepStmt.setNull( 20, Types.VARCHAR );
		else
			prepStmt.setString( 20, m_otherCountry );
		
		if( m_company == null )
			prepStmt.setNull( 21, Types.VARCHAR );
		else
			prepStmt.setString( 21, m_company );

		if( m_email1Address == null )
			prepStmt.setNull( 22, Types.VARCHAR );
		else
			prepStmt.setString( 22, m_email1Address );

		if( m_email2Address == null )
			prepStmt.setNull( 23, Types.VARCHAR );
		else
			prepStmt.setString( 23, m_email2Address );
		
		// Only the business, home and mobile numbers pass through normalizePhoneNumber; for
		// example "+1 (555) 010-2030" is stored as "+15550102030". Fax, home fax, other fax, pager
		// and other numbers at indices 27 to 31 keep their parsed text.
		if( m_businessTelephoneNumber == null )
			prepStmt.setNull( 24, Types.VARCHAR );
		else
			prepStmt.setString( 24, normalizePhoneNumber( m_businessTelephoneNumber ) );

		if( m_homeTelephoneNumber == null )
			prepStmt.setNull( 25, Types.VARCHAR );
		else
			prepStmt.setString( 25, normalizePhoneNumber( m_homeTelephoneNumber ) );

		if( m_mobileTelephoneNumber == null )
			prepStmt.setNull( 26, Types.VARCHAR );
		else
			prepStmt.setString( 26, normalizePhoneNumber( m_mobileTelephoneNumber ) );

		if( m_faxTelephoneNumber == null )
			prepStmt.setNull( 27, Types.VARCHAR );
		else
			prepStmt.setString( 27, m_faxTelephoneNumber );
		
		if( m_homeFax == null )
			prepStmt.setNull( 28, Types.VARCHAR );
		else
			prepStmt.setString( 28, m_homeFax );

		if( m_otherFax == null )
			prepStmt.setNull( 29, Types.VARCHAR );
		else
			prepStmt.setString( 29, m_otherFax );
		
		if( m_pagerTelephoneNumber == null )
			prepStmt.setNull( 30, Types.VARCHAR );
		else
			prepStmt.setString( 30, m_pagerTelephoneNumber );

		if( m_otherTelephoneNumber == null )
			prepStmt.setNull( 31, Types.VARCHAR );
		else
			prepStmt.setString( 31, m_otherTelephoneNumber );

		// The flag is stored as the plain word set by parseVCard, or NULL when no number was
		// marked preferred.
		if( m_displayNumberFlag == null )
			prepStmt.setNull( 32, Types.VARCHAR );
		else
			prepStmt.setString( 32, m_displayNumberFlag );

		if( m_webAddress == null )
			prepStmt.setNull( 33, Types.VARCHAR );
		else
			prepStmt.setString( 33, m_webAddress );

		if( m_prefix == null )
			prepStmt.setNull( 34, Types.VARCHAR );
		else
			prepStmt.setString( 34, m_prefix );
		
		if( m_suffix == null )
			prepStmt.setNull( 35, Types.VARCHAR );
		else
			prepStmt.setString( 35, m_suffix );

		if( m_role == null )
			prepStmt.setNull( 36, Types.VARCHAR );
		else
			prepStmt.setString( 36, m_role );
		
		if( m_middleName == null )
			prepStmt.setNull( 37, Types.VARCHAR );
		else
			prepStmt.setString( 37, m_middleName );
		
		if( m_birthday == null )
			prepStmt.setNull( 38, Types.VARCHAR );
		else
			prepStmt.setString( 38, m_birthday );
		
		if( m_notes == null )
			prepStmt.setNull( 39, Types.VARCHAR );
		else
			prepStmt.setString( 39, m_notes );
		
		// Returned open and not executed; executing and closing the statement are left to the
		// caller.
		return prepStmt;

	} // PreparedStatement getInsertStatement( byte[] data )

	/**
	 * Keeps only digits and plus signs, in their original order, and drops spaces, brackets,
	 * dashes, dots and letters. Null input returns null; input with no digits or plus signs
	 * returns an empty string, not null.
	 */
	public static String normalizePhoneNumber(String number) {

		if(number == null) {
			return null;
		}

		int length = number.length();
		// The input length is the most the result can reach, so the buffer never grows.
		StringBuffer sb = new StringBuffer(length);

		for(int i = 0; i < length; i++) {
			char c = number.charAt(i);
			// Character.isDigit also accepts non-ASCII Unicode digits, and a plus sign is kept
			// wherever it appears, not only in front: "12+34" stays "12+34".
			if(Character.isDigit(c) || c == '+') {
				sb.append(c);
			}
		} // for
		// Example: "(555) 010-2030 ext. 7" becomes "55501020307", so the digits of an extension
		// join the number with no separator.
		return sb.toString();

	} // public static String normalizePhoneNumber(String number)

	/**
	 * Overwrites every contact column of the row whose ObjectID is this element's id and whose
	 * LoginID is the connection's username. Any field still null after parsing is written as NULL,
	 * so properties missing from the card clear their stored columns instead of leaving them
	 * unchanged.
	 */
	@Override
	protected PreparedStatement getUpdateStatement( byte[] data )
			throws IOException, SQLException {

		PreparedStatement prepStmt = null;
		// Resolved the same way as in getInsertStatement, with the same cast requirements.
		String tablename =
				((JDBCDataFolder) getDataFolderConnection()
						.getDataFolder()).getTableName();
		Connection conn =
				((JDBCDataFolderConnection) getDataFolderConnection())
						.getConnection();

		// parse data
		parseVCard( data );

		// SET lists 37 columns in INSERT order without ObjectID and LoginID, so each value's index
		// here is its INSERT index minus two. The two WHERE placeholders follow at 38 and 39.
		prepStmt = conn.prepareStatement( new StringBuffer().append( "UPDATE " )
				.append( tablename ).append( " SET " )
				.append( LastName ).append( " = ?," )
				.append( FirstName ).append( " = ?," )
				.append( NameTitle ).append( " = ?," )
				.append( HomeAddress ).append( " = ?," )
				.append( HomeCity ).append( " = ?," )
				.append( HomeState ).append( " = ?," )
				.append( HomeZip ).append( " = ?," )
				.append( HomeCountry ).append( " = ?," )
				.append( WorkAddress ).append( " = ?," )
				.append( WorkCity ).append( " = ?," )
				.append( WorkState ).append( " = ?," )
				.append( WorkZip ).append( " = ?," )
				.append( WorkCountry ).append( " = ?," )
				.append( OtherAddress ).append( " = ?," )
				.append( OtherCity ).append( " = ?," )
				.append( OtherState ).append( " = ?," )
				.append( OtherZip ).append( " = ?," )
				.append( OtherCountry ).append( " = ?," )
				.append( Company ).append( " = ?," )
				.append( Email1Address ).append( " = ?," )
				.append( Email2Address ).append( " = ?," )
				.append( BusinessTelephoneNumber ).append( " = ?," )
				.append( HomeTelephoneNumber ).append( " = ?," )
				.append( MobileTelephoneNumber ).append( " = ?," )
				.append( FaxTelephoneNumber ).append( " = ?," )
				.append( HomeFax ).append( " = ?," )
				.append( OtherFax ).append( " = ?," )
				.append( PagerTelephoneNumber ).append( " = ?," )
				.append( OtherTelephoneNumber ).append( " = ?," )
				.append( DisplayNumberFlag ).append( " = ?," )
				.append( WebAddress ).append( " = ?," )
				.append( Prefix ).append( " = ?," )
				.append( Suffix ).append( " = ?," )
				.append( Role ).append( " = ?," )
				.append( MiddleName ).append( " = ?," )
				.append( BirthDay ).append( " = ?," )
				.append( Notes ).append( " = ?" )
				.append( " WHERE " ).append( ObjectID ).append( " = ?" )
				.append( " AND " ).append( "LoginID" ).append( "= ?" )
					.toString() );

		if( m_lastName == null )
			prepStmt.setNull( 1, Types.VARCHAR );
		else
			prepStmt.setString( 1, m_lastName );

		if( m_firstName == null )
			prepStmt.setNull( 2, Types.VARCHAR );
		else
			prepStmt.setString( 2, m_firstName );

		if( m_nameTitle == null )
			prepStmt.setNull( 3, Types.VARCHAR );
		else
			prepStmt.setString( 3, m_nameTitle );

		if( m_homeAddress == null )
			prepStmt.setNull( 4, Types.VARCHAR );
		else
			prepStmt.setString( 4, m_homeAddress );

		if( m_homeCity == null )
			prepStmt.setNull( 5, Types.VARCHAR );
		else
			prepStmt.setString( 5, m_homeCity );

		if( m_homeState == null )
			prepStmt.setNull( 6, Types.VARCHAR );
		else
			prepStmt.setString( 6, m_homeState );

		if( m_homeZip == null )
			prepStmt.setNull( 7, Types.VARCHAR );
		else
			prepStmt.setString( 7, m_homeZip );

		if( m_homeCountry == null )
			prepStmt.setNull( 8, Types.VARCHAR );
		else
			prepStmt.setString( 8, m_homeCountry );
		
		if( m_workAddress == null )
			prepStmt.setNull( 9, Types.VARCHAR );
		else
			prepStmt.setString( 9, m_workAddress );

		if( m_workCity == null )
			prepStmt.setNull( 10, Types.VARCHAR );
		else
			prepStmt.setString( 10, m_workCity );
		
		if( m_workState == null )
			prepStmt.setNull( 11, Types.VARCHAR );
		else
			prepStmt.setString( 11, m_workState );

		if( m_workZip == null )
			prepStmt.setNull( 12, Types.VARCHAR );
		else
			prepStmt.setString( 12, m_workZip );
		
		if( m_workCountry == null )
			prepStmt.setNull( 13, Types.VARCHAR );
		else
			prepStmt.setString( 13, m_workCountry );
		
		if( m_otherAddress == null )
			prepStmt.setNull( 14, Types.VARCHAR );
		else
			prepStmt.setString( 14, m_otherAddress );

		if( m_otherCity == null )
			prepStmt.setNull( 15, Types.VARCHAR );
		else
			prepStmt.setString( 15, m_otherCity );
		
		if( m_otherState == null )
			prepStmt.setNull( 16, Types.VARCHAR );
		else
			prepStmt.setString( 16, m_otherState );

		if( m_otherZip == null )
			prepStmt.setNull( 17, Types.VARCHAR );
		else
			prepStmt.setString( 17, m_otherZip );
		
		if( m_otherCountry == null )
			prepStmt.setNull( 18, Types.VARCHAR );
		else
			prepStmt.setString( 18, m_otherCountry );
		
		if( m_company == null )
			prepStmt.setNull( 19, Types.VARCHAR );
		else
			prepStmt.setString( 19, m_company );

		if( m_email1Address == null )
			prepStmt.setNull( 20, Types.VARCHAR );
		else
			prepStmt.setString( 20, m_email1Address );

		if( m_email2Address == null )
			prepStmt.setNull( 21, Types.VARCHAR );
		else
			prepStmt.setString( 21, m_email2Address );
		
		// The same three numbers are normalized as in the insert, so inserted and updated rows
		// store these numbers in one format.
		if( m_businessTelephoneNumber == null )
			prepStmt.setNull( 22, Types.VARCHAR );
		else
			prepStmt.setString( 22, normalizePhoneNumber( m_businessTelephoneNumber ) );

		if( m_homeTelephoneNumber == null )
			prepStmt.setNull( 23, Types.VARCHAR );
		else
			prepStmt.setString( 23, normalizePhoneNumber( m_homeTelephoneNumber ) );

		if( m_mobileTelephoneNumber == null )
			prepStmt.setNull( 24, Types.VARCHAR );
		else
			prepStmt.setString( 24, normalizePhoneNumber( m_mobileTelephoneNumber ) );

		if( m_faxTelephoneNumber == null )
			prepStmt.setNull( 25, Types.VARCHAR );
		else
			prepStmt.setString( 25, m_faxTelephoneNumber );
		
		if( m_homeFax == null )
			prepStmt.setNull( 26, Types.VARCHAR );
		else
			prepStmt.setString( 26, m_homeFax );

		if( m_otherFax == null )
			prepStmt.setNull( 27, Types.VARCHAR );
		else
			prepStmt.setString( 27, m_otherFax );
		
		if( m_pagerTelephoneNumber == null )
			prepStmt.setNull( 28, Types.VARCHAR );
		else
			prepStmt.setString( 28, m_pagerTelephoneNumber );

		if( m_otherTelephoneNumber == null )
			prepStmt.setNull( 29, Types.VARCHAR );
		else
			prepStmt.setString( 29, m_otherTelephoneNumber );

		if( m_displayNumberFlag == null )
			prepStmt.setNull( 30, Types.VARCHAR );
		else
			prepStmt.setString( 30, m_displayNumberFlag );

		if( m_webAddress == null )
			prepStmt.setNull( 31, Types.VARCHAR );
		else
			prepStmt.setString( 31, m_webAddress );

		if( m_prefix == null )
			prepStmt.setNull( 32, Types.VARCHAR );
		else
			prepStmt.setString( 32, m_prefix );
		
		if( m_suffix == null )
			prepStmt.setNull( 33, Types.VARCHAR );
		else
			prepStmt.setString( 33, m_suffix );

		if( m_role == null )
			prepStmt.setNull( 34, Types.VARCHAR );
		else
			prepStmt.setString( 34, m_role );
		
		if( m_middleName == null )
			prepStmt.setNull( 35, Types.VARCHAR );
		else
			prepStmt.setString( 35, m_middleName );
		
		if( m_birthday == null )
			prepStmt.setNull( 36, Types.VARCHAR );
		else
			prepStmt.setString( 36, m_birthday );
		
		if( m_notes == null )
			prepStmt.setNull( 37, Types.VARCHAR );
		else
			prepStmt.setString( 37, m_notes );
		
		// The id and username bind last because the WHERE placeholders follow all 37 SET
		// placeholders. Matching on both columns limits the update to a row with this ObjectID
		// that also carries this login.
		prepStmt.setString( 38, id );
		prepStmt.setString( 39, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername() );
		
		// Returned open and not executed, as the insert statement is.
		return prepStmt;

	} // protected PreparedStatement getUpdateStatement( byte[] data )

	/**
	 * Reads one vCard from the bytes into the m_ fields. A PIMException or IOException is thrown
	 * as an IOException, so the caller builds no statement from a failed parse.
	 */
	public void parseVCard( byte[] data ) throws IOException {

		// Only PIMException is caught and wrapped below; an IOException from the parse propagates
		// unchanged.
		try {
			// The stream reads the whole array; a null array makes this constructor throw
			// NullPointerException, which is not caught here.
			ByteArrayInputStream inStream = new ByteArrayInputStream( data );
			VCardBuilder vCardBuilder =	VCardBuilderFactory.getInstance();

			// Reads a single VCard from the stream, with the vCard media type named for the
			// builder.
			VCard vCard = vCardBuilder.parse( inStream, "text/x-vCard" );

			// N is the structured name; fields 0 to 4 are family name, given name, additional
			// names, prefix and suffix, in vCard order. An empty field becomes null so it binds as
			// SQL NULL. A field that already comes back null stays null, because "".equals(null)
			// is false.
			Property p = vCard.getProperty( "N" );
			if( p != null ) {

				m_lastName = ("".equals( p.getField( 0 ) )) ? null : p.getField( 0 );    // LastName
				m_firstName = ("".equals( p.getField( 1 ) )) ? null : p.getField( 1 );    //FirstName
				m_middleName = ("".equals( p.getField( 2 ) )) ? null : p.getField( 2 );   //MiddleName
				m_prefix = ("".equals( p.getField( 3 ) )) ? null : p.getField( 3 );       //Prefix
				m_suffix = ("".equals( p.getField( 4 ) )) ? null : p.getField( 4 );       //Suffix
			}

			//NameTitle
			if( vCard.getProperty( "TITLE" ) != null) {
				// TITLE and ROLE are copied whole, without the empty-to-null step applied to N, so
				// an empty TITLE is stored as an empty string rather than NULL.
				m_nameTitle = vCard.getProperty( "TITLE" ).getString();
			}

			//Role
			if( vCard.getProperty( "ROLE" ) != null) {
				m_role = vCard.getProperty( "ROLE" ).getString();
			}

			//Company
			if( vCard.getProperty( "ORG" ) != null
					&&  vCard.getProperty( "ORG" ).getField( 0 ) != null) {
				// Only the first ORG component is kept; any further components are ignored.
				m_company = vCard.getProperty( "ORG" ).getField( 0 );
			}

			//HomeAddress, HomeCity, HomeState, HomeZip, HomeCountry
			//WorkAddress, WorkCity, WorkState, WorkZip, WorkCountry
			//OtherAddress, OtherCity, OtherState, OtherZip, OtherCountry
			Property[] propList = vCard.getProperties( "ADR" );
			// Each ADR fills one of three slots by its TYPE. HOME is tested before WORK, so an
			// address marked both fills the home columns. Fields 2 to 6 are street, locality,
			// region, postal code and country; fields 0 and 1 are not stored. A second address of
			// the same kind overwrites the first field by field, while a null field leaves the
			// earlier value in place.
			if( propList.length > 0 ) {
				int tCnt = propList.length;
				for ( int idx = 0; idx < tCnt; idx++ ) {
					Property adrProp = propList[idx];
					if ( adrProp.containsParameter( "TYPE","HOME" )) {
						if( adrProp.getField( 2 ) != null)             //Address
							m_homeAddress = adrProp.getField( 2 );

						if( adrProp.getField( 3 ) != null)             //City
							m_homeCity = adrProp.getField( 3 );

						if( adrProp.getField( 4 ) != null)             //State
							m_homeState = adrProp.getField( 4 );

						if( adrProp.getField( 5 ) != null)             //Zip
							m_homeZip = adrProp.getField( 5 );

						if( adrProp.getField( 6 ) != null)             //Country
							m_homeCountry = adrProp.getField( 6 );

					} else if ( adrProp.containsParameter( "TYPE","WORK" ) ) {
						if( adrProp.getField( 2 ) != null)             //Address
							m_workAddress = adrProp.getField( 2 );

						if( adrProp.getField( 3 ) != null)             //City
							m_workCity = adrProp.getField( 3 );

						if( adrProp.getField( 4 ) != null)             //State
							m_workState = adrProp.getField( 4 );

						if( adrProp.getField( 5 ) != null)             //Zip
							m_workZip = adrProp.getField( 5 );

						if( adrProp.getField( 6 ) != null)             //Country
							m_workCountry = adrProp.getField( 6 );

					} else { // neither HOME nor WORK
						if( adrProp.getField( 2 ) != null)             //Address
							m_otherAddress = adrProp.getField( 2 );

						if( adrProp.getField( 3 ) != null)             //City
							m_otherCity = adrProp.getField( 3 );

						if( adrProp.getField( 4 ) != null)             //State
							m_otherState = adrProp.getField( 4 );

						if( adrProp.getField( 5 ) != null)             //Zip
							m_otherZip = adrProp.getField( 5 );

						if( adrProp.getField( 6 ) != null)             //Country
							m_otherCountry = adrProp.getField( 6 );

					}

				} // for ( int idx = 0; idx < tCnt; idx++ )

			} // if( propList.length > 0 )

			propList = vCard.getProperties( "TEL" );
			if( propList.length > 0 ) {
				int tCnt = propList.length;
				for ( int idx = 0; idx < tCnt; idx++ ) {
					Property telProp = propList[idx];
					// FAX is tested first, so TYPE=WORK,FAX fills the work fax column and never
					// the business number. Inside it, HOME wins over WORK, and a fax with neither
					// goes to the other fax. No fax ever sets the display flag.
					if ( telProp.containsParameter( "TYPE", "FAX" )) {
						if ( telProp.containsParameter( "TYPE", "HOME" )) {
							m_homeFax = telProp.getString();
						} else if ( telProp.containsParameter( "TYPE", "WORK" )) {
							m_faxTelephoneNumber = telProp.getString();        // Work
						} else {
							m_otherFax = telProp.getString();
						}

					} else if ( telProp.containsParameter( "TYPE", "VOICE" )
							&& !telProp.containsParameter( "TYPE", "CELL" )) {
						// A VOICE number that is not CELL is sorted by HOME, then WORK, then
						// other; VOICE with CELL skips this branch and reaches the CELL test
						// below.
						if ( telProp.containsParameter( "TYPE", "HOME" )) {
							m_homeTelephoneNumber = telProp.getString();
							// A preferred number overwrites any flag set by an earlier TEL, so the
							// last PREF in card order wins.
							if ( telProp.containsParameter( "TYPE", "PREF" )) {
								m_displayNumberFlag = "home";
							}

						} else if ( telProp.containsParameter( "TYPE", "WORK" )) {
							m_businessTelephoneNumber = telProp.getString(); // Work
							if ( telProp.containsParameter( "TYPE", "PREF" )) {
								m_displayNumberFlag = "work";
							}

						} else {
							m_otherTelephoneNumber = telProp.getString();
							if ( telProp.containsParameter( "TYPE", "PREF" )) {
								m_displayNumberFlag = "other";
							}
						}

					} else if ( telProp.containsParameter( "TYPE", "CELL" )) {
						// Cell numbers are stored whether or not VOICE is also present, and a
						// later cell number replaces an earlier one.
						m_mobileTelephoneNumber = telProp.getString();      // Cell/Mobile
						if ( telProp.containsParameter( "TYPE", "PREF" )) {
							m_displayNumberFlag = "cell";
						}

					} else if ( telProp.containsParameter( "TYPE", "PAGER" )) {
						// Pager numbers never set the display flag, even when marked PREF.
						m_pagerTelephoneNumber = telProp.getString();        // Pager

					} else if( telProp.containsParameter( "TYPE","HOME") ) {

						// Reached only when TYPE has none of FAX, VOICE, CELL or PAGER, so a bare
						// TYPE=HOME number is treated exactly like a home voice number, flag
						// included.
						m_homeTelephoneNumber = telProp.getString();        // Home
						if ( telProp.containsParameter( "TYPE", "PREF" )) {
							m_displayNumberFlag = "home";
						}

					} else if( telProp.containsParameter( "TYPE", "WORK" )) {
						// Same treatment as the WORK voice branch; with several work numbers, the
						// last one in card order is stored.
						m_businessTelephoneNumber = telProp.getString();      // Work
						if ( telProp.containsParameter( "TYPE", "PREF" )) {
							m_displayNumberFlag = "work";
						}

					} else {
						// A TEL that matches none of the tested types lands here; with several
						// such numbers, only the last one is kept.
						m_otherTelephoneNumber = telProp.getString();
						if ( telProp.containsParameter( "TYPE", "PREF" )) {
							m_displayNumberFlag = "other";
						}
					}

				} // for ( int idx = 0; idx < tCnt; idx++ )

			} // if( propList.length > 0 )

			propList = vCard.getProperties( "EMAIL" );

			// Only the first two EMAIL properties are kept, in card order and regardless of their
			// TYPE; any further addresses are dropped. With exactly one, the second address stays
			// as it was before the parse.
			if( propList.length >= 2 ) {
				m_email1Address = propList[0].getString();        // Email1Address
				m_email2Address = propList[1].getString();        // Email2Address

			} else {
				if(propList.length == 1 ) {
					m_email1Address = propList[0].getString();        // Email1Address
				}
			}

			//WebAddress
			if ( vCard.getProperty( "URL" ) != null ) {
				// URL, BDAY and NOTE are each copied as the single property's string, with no
				// empty-to-null step.
				m_webAddress = vCard.getProperty( "URL" ).getString();
			}

			//Birthday
			if( vCard.getProperty( "BDAY" ) != null) {
				m_birthday = vCard.getProperty( "BDAY" ).getString();
			}

			//Notes
			if( vCard.getProperty( "NOTE" ) != null) {
				m_notes = vCard.getProperty( "NOTE" ).getString();
			}

		} catch (PIMException pe) {
			// Fields assigned before the failure keep their new values, because nothing is rolled
			// back. The message is fixed, and the library's detail stays only in the cause.
			throw new IOException( "Unable to parse vCard data", pe );
		}

	} // public void parseVCard( byte[] data )


}
