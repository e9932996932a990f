/*
 * Reads and writes one user's contacts on top of a JDBC-backed data store. Reads go straight to
 * SQL: getContacts lists the user's contacts that have no DateDeleted mark with a few summary
 * columns, and getContactItem loads every column of one contact; both return Hashtables keyed by
 * the constants below. Writes and deletes go through the "contacts" data folder instead:
 * updateContact turns such a map into a vCard, merging it into the stored card when the map
 * carries an ObjectID, and deleteContact removes an element by id. Each method opens its own JDBC
 * or folder connection, keeps it in an instance field and closes it in a finally block. Errors are
 * printed or swallowed rather than thrown, so callers see an empty result or false.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ContactAccess {
	
	/**
	 * Keys of the contact maps that go in and out of this class; each key's text equals the column
	 * it is read from. BirthDay maps to a Long of epoch milliseconds, and every other key maps to
	 * a String.
	 */
	public static final String ObjectID = "ObjectID"; // String
	public static final String LastName = "LastName"; // String
	public static final String FirstName = "FirstName"; // String
	public static final String NameTitle = "NameTitle"; // String
	public static final String HomeAddress = "HomeAddress"; // String
	public static final String HomeCity = "HomeCity"; // String
	public static final String HomeState = "HomeState"; // String
	public static final String HomeZip = "HomeZip"; // String
	public static final String HomeCountry = "HomeCountry"; // String
	public static final String WorkAddress = "WorkAddress"; // String
	public static final String WorkCity = "WorkCity"; // String
	public static final String WorkState = "WorkState"; // String
	public static final String WorkZip = "WorkZip"; // String
	public static final String WorkCountry = "WorkCountry"; // String
	public static final String OtherAddress = "OtherAddress"; // String
	public static final String OtherCity = "OtherCity"; // String
	public static final String OtherState = "OtherState"; // String
	public static final String OtherZip = "OtherZip"; // String
	public static final String OtherCountry = "OtherCountry"; // String
	public static final String Company = "Company"; // String
	public static final String Email1Address = "Email1Address"; // String
	public static final String Email2Address = "Email2Address"; // String
	public static final String WebAddress = "WebAddress"; // String
	public static final String HomeTelephoneNumber = "HomeTelephoneNumber"; // String
	public static final String BusinessTelephoneNumber = "BusinessTelephoneNumber"; // String
	public static final String MobileTelephoneNumber = "MobileTelephoneNumber"; // String
	public static final String OtherTelephoneNumber = "OtherTelephoneNumber"; // String
	public static final String FaxTelephoneNumber = "FaxTelephoneNumber"; // String
	public static final String DisplayNumberFlag = "DisplayNumberFlag"; // String
	public static final String HomeFax = "HomeFax"; // String
	public static final String OtherFax = "OtherFax"; // String
	public static final String PagerTelephoneNumber = "PagerTelephoneNumber"; // String
	public static final String Prefix = "Prefix"; // String
	public static final String Suffix = "Suffix"; // String
	public static final String Role = "Role"; // String
	public static final String MiddleName = "MiddleName"; // String
	public static final String BirthDay = "BirthDay"; // Long
	public static final String Notes = "Notes"; // String
	
	/**
	 * Set by getContacts and getContactItem at the start of each call and closed in their finally
	 * blocks, so it never stays open between calls.
	 */
	private Connection connection = null;
	private JDBCDataStoreConnection ds = null;
	/**
	 * Opened by deleteContact and contactToVCard and closed in their finally blocks.
	 */
	DataFolderConnection dataFolderConnection = null;
	VCardBuilder vCardBuilder = null;
	/**
	 * Pattern for the vCard BDAY value, for example 19800315.
	 */
	String DATETIME_FORMAT = "yyyyMMdd";
	SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT);
	
	 /**
	  * Keeps the data store connection, which supplies both the JDBC connections and the
	  * "contacts" folder. A PIMException from the factory is printed and leaves vCardBuilder null;
	  * the constructor does not throw.
	  */
	 public ContactAccess(JDBCDataStoreConnection conn) {
	 	 this.ds = conn;
	   try{
	   	vCardBuilder = VCardBuilderFactory.getInstance();
	   }catch(PIMException pe){pe.printStackTrace();}
	 }
	 
	 /**
	  * Removes one contact element from the "contacts" folder. A null id does nothing, and
	  * DataStoreException or IOException is printed, not rethrown, so the caller cannot tell
	  * whether the removal happened.
	  */
	 public void deleteContact(String contactId) {
	 	if (contactId != null) {
 	 		try {
 	 	  		DataFolder dataFolder = ds.getFolder("contacts");
 	   		dataFolderConnection = dataFolder.openDataFolderConnection();
 	   		if (dataFolderConnection != null) {
 	   		 	dataFolderConnection.remove(contactId,true);
 	      }	   
    }catch(DataStoreException dse){
    		dse.printStackTrace();
     }catch(IOException ioe){
     	ioe.printStackTrace(); 
     }finally{
	    	 // Runs whether or not remove succeeded, so the folder connection opened above is
	    	 // released on every path.
	    	 if(dataFolderConnection != null) dataFolderConnection.close();
    }
	 	}
	 }
	 
	 /**
	  * Lists the current user's contacts as a Vector of Hashtables. Only ObjectID, the names,
	  * Company, the first e-mail, four phone numbers and DisplayNumberFlag are copied. An
	  * SQLException ends the loop silently, so the caller may get an empty or partly filled
	  * Vector.
	  */
	 public Vector getContacts(String sortType, String orderDirection) {
	 	Vector contacts = new Vector();
	 	// Any failure to get a connection is ignored here, and the connection field keeps whatever
	 	// value it had.
	 	try
		{
			connection = ds.getConnection();
		}catch (Exception e){}
		try{
		
			// Joins the contacts and objects tables on ObjectID and keeps only rows whose LoginID
			// equals the escaped username and whose DateDeleted is NULL, so deleted or other
			// users' contacts never appear.
			String sqlStatement = new StringBuffer().append("SELECT * FROM ").append(DatabaseTables.TABLE_CONTACTS).append(",").append(DatabaseTables.TABLE_OBJECTS).append(" WHERE ").append(DatabaseTables.TABLE_CONTACTS).append(".").append("LoginID").append("= '").append(ds.escapeSQLString(connection, ds.getUsername())).append("'").append(" AND ").append(DatabaseTables.TABLE_OBJECTS).append(".").append("DateDeleted").append(" IS NULL").append(" AND ").append(DatabaseTables.TABLE_OBJECTS).append(".").append("ObjectID").append("=").append(DatabaseTables.TABLE_CONTACTS).append(".").append("ObjectID").toString();
			
			// Only a plain sort direction may reach the SQL text
			String direction = "DESC".equalsIgnoreCase(orderDirection) ? "DESC" : "ASC";
			// Only "lname" and "company" add an ORDER BY. A null or any other sort type leaves the
			// rows in database order. For example, ("company", "desc") yields ORDER BY Company
			// DESC, and ("lname", null) yields ORDER BY LastName ASC.
			if (sortType != null) {
				if (sortType.equals("lname")) {
					sqlStatement = new StringBuffer().append(sqlStatement).append(" ORDER BY LastName ").append(direction).toString();
				} else if (sortType.equals("company")) {
					sqlStatement = new StringBuffer().append(sqlStatement).append(" ORDER BY Company ").append(direction).toString();
				}
			}
			
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sqlStatement);
			
			while (resultSet.next()){
				Hashtable contact = new Hashtable();
				// Hashtable rejects null values, so each column is copied only when it is not
				// NULL. A NULL column shows up as a missing key, not a null entry.
				if (resultSet.getString("ObjectID") != null) {
				 	contact.put(ContactAccess.ObjectID,resultSet.getString("ObjectID"));
				}
				if (resultSet.getString("FirstName") != null) {
				 	contact.put(ContactAccess.FirstName,resultSet.getString("FirstName"));
				}
				if (resultSet.getString("LastName") != null) {
				 	contact.put(ContactAccess.LastName,resultSet.getString("LastName"));
				}
				if (resultSet.getString("Company") != null) {
				 	contact.put(ContactAccess.Company,resultSet.getString("Company"));
				}
				if (resultSet.getString("Email1Address") != null) {
				 	contact.put(ContactAccess.Email1Address,resultSet.getString("Email1Address"));
				}
				if (resultSet.getString("HomeTelephoneNumber") != null) {
				 	contact.put(ContactAccess.HomeTelephoneNumber,resultSet.getString("HomeTelephoneNumber"));
				}
				if (resultSet.getString("BusinessTelephoneNumber") != null) {
				 	contact.put(ContactAccess.BusinessTelephoneNumber,resultSet.getString("BusinessTelephoneNumber"));
				}
				if (resultSet.getString("MobileTelephoneNumber") != null) {
				 	contact.put(ContactAccess.MobileTelephoneNumber,resultSet.getString("MobileTelephoneNumber"));
				}
				if (resultSet.getString("OtherTelephoneNumber") != null) {
				 	contact.put(ContactAccess.OtherTelephoneNumber,resultSet.getString("OtherTelephoneNumber"));
				}
				if (resultSet.getString("DisplayNumberFlag") != null) {
				 	contact.put(ContactAccess.DisplayNumberFlag,resultSet.getString("DisplayNumberFlag"));
				}
				contacts.add(contact);
			}
		}catch(SQLException e){
		}finally{
			// Closes the connection even after an SQLException; a failure while closing is
			// ignored.
			try { if (connection != null) connection.close(); } catch (SQLException e) {}
		}
	 	return contacts;
	 }
	 
	 
	 /**
	  * Has an empty body, so calling it has no effect.
	  */
	 public void closeContact() {
	 }
	 
	 /**
	  * Loads every column of one contact owned by the current user into a Hashtable. The result is
	  * empty when no row matches or an SQLException occurs. Unlike getContacts, this query does
	  * not look at DateDeleted.
	  */
	 public Hashtable getContactItem(String entryID) {
		Hashtable contact = new Hashtable();
	 	try
		{
			connection = ds.getConnection();
		}catch (Exception e){}
		try{
		
			// Filters on both ObjectID and LoginID, so an id belonging to another user matches
			// nothing. A null entryID is appended as the text null, so the query then looks for an
			// ObjectID equal to 'null'.
			String sqlStatement = new StringBuffer().append("SELECT * FROM ").append(DatabaseTables.TABLE_CONTACTS).append(" WHERE ").append("ObjectID").append("= '").append(entryID != null ? ds.escapeSQLString(connection, entryID) : entryID).append("'").append(" AND ").append("LoginID").append("= '").append(ds.escapeSQLString(connection, ds.getUsername())).append("'").toString();
			
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sqlStatement);
			
			// Only the first matching row is read; any further rows are ignored.
			if (resultSet.next()){
			 if (resultSet.getString("ObjectID") != null) {
			 	contact.put(ContactAccess.ObjectID,resultSet.getString("ObjectID"));
			 }
			 if (resultSet.getString("LastName") != null) {
			 	contact.put(ContactAccess.LastName,resultSet.getString("LastName"));
			 }
			 if (resultSet.getString("FirstName") != null) {
			 	contact.put(ContactAccess.FirstName,resultSet.getString("FirstName"));
			 }
			 if (resultSet.getString("NameTitle") != null) {
			 	contact.put(ContactAccess.NameTitle,resultSet.getString("NameTitle"));
			 }
			 if (resultSet.getString("HomeAddress") != null) {
			 	contact.put(ContactAccess.HomeAddress,resultSet.getString("HomeAddress"));
			 }
			 if (resultSet.getString("HomeCity") != null) {
			 	contact.put(ContactAccess.HomeCity,resultSet.getString("HomeCity"));
			 }
			 if (resultSet.getString("HomeState") != null) {
			 	contact.put(ContactAccess.HomeState,resultSet.getString("HomeState"));
			 }
			 if (resultSet.getString("HomeZip") != null) {
			 	contact.put(ContactAccess.HomeZip,resultSet.getString("HomeZip"));
			 }
			 if (resultSet.getString("HomeCountry") != null) {
			 	contact.put(ContactAccess.HomeCountry,resultSet.getString("HomeCountry"));
			 }
			 if (resultSet.getString("WorkAddress") != null) {
			 	contact.put(ContactAccess.WorkAddress,resultSet.getString("WorkAddress"));
			 }
			 if (resultSet.getString("WorkCity") != null) {
			 	contact.put(ContactAccess.WorkCity,resultSet.getString("WorkCity"));
			 }
			 if (resultSet.getString("WorkState") != null) {
			 	contact.put(ContactAccess.WorkState,resultSet.getString("WorkState"));
			 }
			 if (resultSet.getString("WorkZip") != null) {
			 	contact.put(ContactAccess.WorkZip,resultSet.getString("WorkZip"));
			 }
			 if (resultSet.getString("WorkCountry") != null) {
			 	contact.put(ContactAccess.WorkCountry,resultSet.getString("WorkCountry"));
			 }
			 if (resultSet.getString("OtherAddress") != null) {
			 	contact.put(ContactAccess.OtherAddress,resultSet.getString("OtherAddress"));
			 }
			 if (resultSet.getString("OtherCity") != null) {
			 	contact.put(ContactAccess.OtherCity,resultSet.getString("OtherCity"));
			 }
			 if (resultSet.getString("OtherState") != null) {
			 	contact.put(ContactAccess.OtherState,resultSet.getString("OtherState"));
			 }
			 if (resultSet.getString("OtherZip") != null) {
			 	contact.put(ContactAccess.OtherZip,resultSet.getString("OtherZip"));
			 }
			 if (resultSet.getString("OtherCountry") != null) {
			 	contact.put(ContactAccess.OtherCountry,resultSet.getString("OtherCountry"));
			 }
			 if (resultSet.getString("Company") != null) {
			 	contact.put(ContactAccess.Company,resultSet.getString("Company"));
			 }
			 if (resultSet.getString("Email1Address") != null) {
			 	contact.put(ContactAccess.Email1Address,resultSet.getString("Email1Address"));
			 }
			 if (resultSet.getString("Email2Address") != null) {
			 	contact.put(ContactAccess.Email2Address,resultSet.getString("Email2Address"));
			 }
			 if (resultSet.getString("BusinessTelephoneNumber") != null) {
			 	contact.put(ContactAccess.BusinessTelephoneNumber,resultSet.getString("BusinessTelephoneNumber"));
			 }
			 if (resultSet.getString("HomeTelephoneNumber") != null) {
			 	contact.put(ContactAccess.HomeTelephoneNumber,resultSet.getString("HomeTelephoneNumber"));
			 }
			 if (resultSet.getString("MobileTelephoneNumber") != null) {
			 	contact.put(ContactAccess.MobileTelephoneNumber,resultSet.getString("MobileTelephoneNumber"));
			 }
			 if (resultSet.getString("FaxTelephoneNumber") != null) {
			 	contact.put(ContactAccess.FaxTelephoneNumber,resultSet.getString("FaxTelephoneNumber"));
			 }
			 if (resultSet.getString("HomeFax") != null) {
			 	contact.put(ContactAccess.HomeFax,resultSet.getString("HomeFax"));
			 }
			 if (resultSet.getString("OtherFax") != null) {
			 	contact.put(ContactAccess.OtherFax,resultSet.getString("OtherFax"));
			 }
			 if (resultSet.getString("PagerTelephoneNumber") != null) {
			 	contact.put(ContactAccess.PagerTelephoneNumber,resultSet.getString("PagerTelephoneNumber"));
			 }
			 if (resultSet.getString("OtherTelephoneNumber") != null) {
			 	contact.put(ContactAccess.OtherTelephoneNumber,resultSet.getString("OtherTelephoneNumber"));
			 }
			 if (resultSet.getString("DisplayNumberFlag") != null) {
			 	contact.put(ContactAccess.DisplayNumberFlag,resultSet.getString("DisplayNumberFlag"));
			 }
			 if (resultSet.getString("WebAddress") != null) {
			 	contact.put(ContactAccess.WebAddress,resultSet.getString("WebAddress"));
			 }
			if (resultSet.getString("Prefix") != null) {
			 	contact.put(ContactAccess.Prefix,resultSet.getString("Prefix"));
			 }
			if (resultSet.getString("Suffix") != null) {
			 	contact.put(ContactAccess.Suffix,resultSet.getString("Suffix"));
			 }
			if (resultSet.getString("Role") != null) {
			 	contact.put(ContactAccess.Role,resultSet.getString("Role"));
			 }
			if (resultSet.getString("MiddleName") != null) {
			 	contact.put(ContactAccess.MiddleName,resultSet.getString("MiddleName"));
			 }
			// The timestamp is stored as a Long of epoch milliseconds. contactToVCard can format
			// that Long straight back into BDAY.
			if (resultSet.getTimestamp("BirthDay") != null) {
			 	contact.put(ContactAccess.BirthDay,new Long(resultSet.getTimestamp("BirthDay").getTime()));
			 }
			if (resultSet.getString("Notes") != null) {
			 	contact.put(ContactAccess.Notes,resultSet.getString("Notes"));
			 }
			}
		}catch(SQLException e){
		}finally{
			try { if (connection != null) connection.close(); } catch (SQLException e) {}
		}
	 	// Returns an empty map when nothing was read; the caller must check for keys rather than
	 	// for null.
	 	return contact;
	 }
	
	
	 /**
	  * Creates the contact when the map has no ObjectID, otherwise updates the one it names. The
	  * result is false when the contact could not be stored.
	  */
	 public boolean updateContact(Hashtable contact) {
	 	// The boolean comes straight from contactToVCard: false after a data store, I/O or vCard
	 	// error, true otherwise.
	 	return contactToVCard(contact);
	 }
	 
	 /**
	  * Builds or updates the vCard for one contact map and writes it back to the "contacts"
	  * folder. Names, addresses, e-mails, URL, ROLE, BDAY and NOTE are changed only for keys
	  * present in the map, so absent keys leave a stored card's values as they were. Phone numbers
	  * are instead rebuilt completely from the map.
	  */
	 private boolean contactToVCard(Hashtable contactItem) {
	 	VCard vCard = null;
	   try {
	   	 DataFolder dataFolder = ds.getFolder("contacts");
	   	 dataFolderConnection = dataFolder.openDataFolderConnection();
	   	 // When the folder gives no connection, nothing is written and the method still reaches
	   	 // the final return true.
	   	 if(dataFolderConnection != null){
	   	 	 String nameAddtl = "";
		 	 		 String namePrefix = "";
		 	 		 String nameSuffix = "";
		 	 		 String contactId = null;
		 	 		 DataElement contact = null;
		 	 		 boolean newContact = false;
		 	 		 // The folder's charset is used only to parse a stored card; UTF-8 is used
		 	 		 // when the folder names none.
		 	 		 String charset = dataFolderConnection.getDataFolder().getContentType().getCharset();
		 	 		 if (charset == null)
		 	 		 	charset = "UTF-8";
	   	 	 contactId = (String)contactItem.get(ContactAccess.ObjectID);
	   	 	 // A map without ObjectID creates a new element with a fresh card. The placeholder FN
	   	 	 // and N, with five empty N components, are replaced below by setProperty.
	   	 	 if (contactId == null) {
	   	 	 	contact = dataFolderConnection.createDataElement();
	   	 	 	vCard = VCardBuilderFactory.getInstance().newVCard("text/x-vCard");
	   	 	 	vCard.addProperty(vCard.createProperty("FN",""));
					vCard.addProperty(vCard.createProperty("N",";;;;"));
	   	 	 	newContact = true;
				} else {
		 	 		 	// A stored contact is read back and parsed, so properties this method
		 	 		 	// never touches survive the update.
		 	 		 	contact = dataFolderConnection.get(contactId);
		 	 		 	vCard = VCardBuilderFactory.getInstance().parse(contact.getInputStream(),charset,"text/x-vCard");
		 	 		}
		 	 		
		 	 		// Update name
		 	 		String middleName = (String)contactItem.get(ContactAccess.MiddleName);
		 	 		// A missing middle name, prefix or suffix and the literal text "null" all
		 	 		// become empty, so neither is written into the N value.
		 	 		if(middleName == null){
		 	 			middleName = "";
		 	 		}else if(middleName.equals("null")){
		 	 			middleName = "";
		 	 		}
		 	 		String lastName = contactItem.get(ContactAccess.LastName) != null ? (String)contactItem.get(ContactAccess.LastName) : "";
		 	 		String firstName = contactItem.get(ContactAccess.FirstName) != null ? (String)contactItem.get(ContactAccess.FirstName) : "";
		 	 		// N is written as last;first;middle;prefix;suffix. String.valueOf turns a
		 	 		// missing prefix or suffix into "null", and the regex empties exactly that
		 	 		// text. For example, last "Doe", first "Jane" and prefix "Dr." with no middle
		 	 		// name or suffix give "Doe;Jane;;Dr.;".
		 	 		vCard.setProperty(vCard.createProperty("N",new StringBuffer().append(lastName).append(";").append(firstName).append(";").append(middleName).append(";").append(String.valueOf(contactItem.get(ContactAccess.Prefix)).replaceFirst("^null$", "")).append(";").append(String.valueOf(contactItem.get(ContactAccess.Suffix)).replaceFirst("^null$", "")).toString()));
		 	 		// FN is first and last name joined by a space and trimmed, so a contact with
		 	 		// only LastName "Doe" gets "Doe", not " Doe".
		 	 		vCard.setProperty(vCard.createProperty("FN",(firstName + " " + lastName).trim()));
		 	 		if (contactItem.get(ContactAccess.NameTitle) != null) {
		 	 			vCard.setProperty(vCard.createProperty("TITLE",(String)contactItem.get(ContactAccess.NameTitle)));
		    }
		 	 		
		 	 		if (contactItem.get(ContactAccess.Company) != null) {
		 	 			// The company goes into component 0 of ORG.
		 	 			Property org = vCard.createProperty("ORG");
		 	 			org.setField(0,(String)contactItem.get(ContactAccess.Company));
		 	 			vCard.setProperty(org);
		 	 		}
		 	 		
		 	 		// The other address is written as an untyped ADR. Fields follow the vCard ADR
		 	 		// order: 1 extended, 2 street, 3 city, 4 state, 5 zip and 6 country. Field 0
		 	 		// is left unset, and a city, state, zip or country is written only when the
		 	 		// street address is present.
		 	 		if (contactItem.get(ContactAccess.OtherAddress) != null) {
	 	 				Property oAddress = vCard.createProperty("ADR");
	 	 				oAddress.setField(1,"");
	 	 				oAddress.setField(2,(String)contactItem.get(ContactAccess.OtherAddress));
	 	 				if (contactItem.get(ContactAccess.OtherCity) != null) {
	 	 				 	oAddress.setField(3,(String)contactItem.get(ContactAccess.OtherCity));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.OtherState) != null) {
	 	 				 	oAddress.setField(4,(String)contactItem.get(ContactAccess.OtherState));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.OtherZip) != null) {
	 	 				 	oAddress.setField(5,(String)contactItem.get(ContactAccess.OtherZip));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.OtherCountry) != null) {
	 	 				 	oAddress.setField(6,(String)contactItem.get(ContactAccess.OtherCountry));
	 	 				}
		 	 			vCard.setProperty(oAddress);
		 	 		}
		 	 		
	 	 			if (contactItem.get(ContactAccess.HomeAddress) != null) {
	 	 				Property hAddress = vCard.createProperty("ADR");
	 	 				// The TYPE parameter tells the home ADR apart from the work and untyped
	 	 				// ones.
	 	 				hAddress.setParameter("TYPE", "HOME");
	 	 				hAddress.setField(1,"");
	 	 				hAddress.setField(2,(String)contactItem.get(ContactAccess.HomeAddress));
	 	 				if (contactItem.get(ContactAccess.HomeCity) != null) {
	 	 				 	hAddress.setField(3,(String)contactItem.get(ContactAccess.HomeCity));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.HomeState) != null) {
	 	 				 	hAddress.setField(4,(String)contactItem.get(ContactAccess.HomeState));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.HomeZip) != null) {
	 	 				 	hAddress.setField(5,(String)contactItem.get(ContactAccess.HomeZip));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.HomeCountry) != null) {
	 	 				 	hAddress.setField(6,(String)contactItem.get(ContactAccess.HomeCountry));
	 	 				}
	 	 				// setProperty is used when the card already has an ADR typed HOME, and
	 	 				// addProperty when it has none.
	 	 				if (vCard.getProperty("ADR","HOME") != null) {
		 	 			 	vCard.setProperty(hAddress);
		 	 			} else {
		 	 				vCard.addProperty(hAddress);
		 	 			}
	 	 			}
	 	 			
	           		if (contactItem.get(ContactAccess.WorkAddress) != null) {
	           			Property wAddress = vCard.createProperty("ADR");
	 	 				wAddress.setParameter("TYPE", "WORK");
	 	 				wAddress.setField(1,"");
	 	 				wAddress.setField(2,(String)contactItem.get(ContactAccess.WorkAddress));
	 	 				if (contactItem.get(ContactAccess.WorkCity) != null) {
	 	 				 	wAddress.setField(3,(String)contactItem.get(ContactAccess.WorkCity));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.WorkState) != null) {
	 	 				 	wAddress.setField(4,(String)contactItem.get(ContactAccess.WorkState));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.WorkZip) != null) {
	 	 				 	wAddress.setField(5,(String)contactItem.get(ContactAccess.WorkZip));
	 	 				}
	 	 				if (contactItem.get(ContactAccess.WorkCountry) != null) {
	 	 				 	wAddress.setField(6,(String)contactItem.get(ContactAccess.WorkCountry));
	 	 				}
	 	 				// Same choice as for the home address, keyed on an ADR typed WORK.
	 	 				if (vCard.getProperty("ADR","WORK") != null) {
		 	 			 	vCard.setProperty(wAddress);
		 	 			} else {
		 	 				vCard.addProperty(wAddress);
		 	 			}
	           		}
	           		
	 	 			// Every TEL of a stored card is dropped before the numbers are rebuilt, so a
	 	 			// number missing or blank in the map disappears from the card.
	 	 			if (!newContact) {
	 	 				vCard.removeProperty("TEL");
	 	 			}
	 	 			
	 	 			// Each phone number is written only when present and non-empty. The TYPE
	 	 			// values are CELL, PAGER, FAX, FAX+WORK, FAX+HOME, VOICE+HOME, VOICE+WORK and
	 	 			// VOICE.
	 	 			if ( (contactItem.get(ContactAccess.MobileTelephoneNumber) != null) && (((String)contactItem.get(ContactAccess.MobileTelephoneNumber)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.MobileTelephoneNumber));
	 	 				tel.setParameter("TYPE", "CELL");
	 	 				// DisplayNumberFlag picks the preferred number: "cell", "home", "work" or
	 	 				// "other" adds PREF to the matching TEL. Any other value, or a flag whose
	 	 				// number is empty, marks none.
	 	 				if ( (contactItem.get(ContactAccess.DisplayNumberFlag) != null) && (((String)contactItem.get(ContactAccess.DisplayNumberFlag)).equals("cell")) ) {
	 	 				 	tel.addParameter("TYPE", "PREF");
	 	 				}
	 	 				vCard.addProperty(tel);
	 	 			}
	 	 			
	 	 			if ( (contactItem.get(ContactAccess.PagerTelephoneNumber) != null) && (((String)contactItem.get(ContactAccess.PagerTelephoneNumber)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.PagerTelephoneNumber));
	 	 				tel.setParameter("TYPE", "PAGER");
	 	 				vCard.addProperty(tel);
	 	 			}
	 	 			
	 	 			if ( (contactItem.get(ContactAccess.OtherFax) != null) && (((String)contactItem.get(ContactAccess.OtherFax)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.OtherFax));
	 	 				tel.setParameter("TYPE", "FAX");
	 	 				vCard.addProperty(tel);
	 	 			}
	 	 			
	 	 			// FaxTelephoneNumber is written as a work fax, while OtherFax gets FAX alone.
	 	 			if ( (contactItem.get(ContactAccess.FaxTelephoneNumber) != null) && (((String)contactItem.get(ContactAccess.FaxTelephoneNumber)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.FaxTelephoneNumber));
	 	 				tel.setParameter("TYPE", "FAX");
	 	 				tel.addParameter("TYPE", "WORK");
	 	 				vCard.addProperty(tel);
	 	 			}

	 	 			if ( (contactItem.get(ContactAccess.HomeFax) != null) && (((String)contactItem.get(ContactAccess.HomeFax)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.HomeFax));
	 	 				tel.setParameter("TYPE", "FAX");
	 	 				tel.addParameter("TYPE", "HOME");
	 	 				vCard.addProperty(tel);
	 	 			}

	 	 			if ( (contactItem.get(ContactAccess.HomeTelephoneNumber) != null) && (((String)contactItem.get(ContactAccess.HomeTelephoneNumber)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.HomeTelephoneNumber));
	 	 				tel.setParameter("TYPE", "VOICE");
	 	 				if ( (contactItem.get(ContactAccess.DisplayNumberFlag) != null) && (((String)contactItem.get(ContactAccess.DisplayNumberFlag)).equals("home")) ) {
	 	 				 	tel.addParameter("TYPE", "PREF");
	 	 				}
	 	 				tel.addParameter("TYPE", "HOME");
	 	 				vCard.addProperty(tel);
	 	 			}
	 	 			
	 	 			if ( (contactItem.get(ContactAccess.BusinessTelephoneNumber) != null) && (((String)contactItem.get(ContactAccess.BusinessTelephoneNumber)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.BusinessTelephoneNumber));
	 	 				tel.setParameter("TYPE", "VOICE");
	 	 				if ( (contactItem.get(ContactAccess.DisplayNumberFlag) != null) && (((String)contactItem.get(ContactAccess.DisplayNumberFlag)).equals("work")) ) {
	 	 				 	tel.addParameter("TYPE", "PREF");
	 	 				}
	 	 				tel.addParameter("TYPE", "WORK");
	 	 				vCard.addProperty(tel);
	 	 			}
	 	 			
	 	 			if ( (contactItem.get(ContactAccess.OtherTelephoneNumber) != null) && (((String)contactItem.get(ContactAccess.OtherTelephoneNumber)).length() > 0) ) {
	 	 				Property tel = vCard.createProperty("TEL");
	 	 				tel.setString((String)contactItem.get(ContactAccess.OtherTelephoneNumber));
	 	 				tel.setParameter("TYPE", "VOICE");
	 	 				if ( (contactItem.get(ContactAccess.DisplayNumberFlag) != null) && (((String)contactItem.get(ContactAccess.DisplayNumberFlag)).equals("other")) ) {
	 	 				 	tel.addParameter("TYPE", "PREF");
	 	 				}
	 	 				vCard.addProperty(tel);
	 	 			}
	 	 			
	           		// The first e-mail replaces any existing EMAIL and is marked preferred; when a
	           		// second is given, the EMAIL properties of a stored card are removed first (all
	           		// but the first one when no first e-mail is given), so repeated saves do not
	           		// pile up secondary addresses.
	           		if (!newContact && contactItem.get(ContactAccess.Email2Address) != null) {
	           			Property[] emails = vCard.getProperties("EMAIL");
	           			// For example, a stored card with three EMAILs and a map holding Email2
	           			// but no Email1 starts at index 1, removes the second and third addresses
	           			// and keeps the first.
	           			for (int i = contactItem.get(ContactAccess.Email1Address) != null ? 0 : 1; i < emails.length; i++) {
	           				vCard.removeProperty(emails[i]);
	           			}
	           		}
	           		// The first e-mail goes in through setProperty and is marked preferred.
	           		if (contactItem.get(ContactAccess.Email1Address) != null) {
	           			Property email = vCard.createProperty("EMAIL");
	           			email.setString((String)contactItem.get(ContactAccess.Email1Address));
	           			email.setPreferred(true);
		 	 			vCard.setProperty(email);
	 	 			}
	 	 			
	           		// The second e-mail is always added, never set, so it sits alongside the
	           		// first.
	           		if (contactItem.get(ContactAccess.Email2Address) != null) {
	 	 				Property email2 = vCard.createProperty("EMAIL");
	 	 				email2.setString((String)contactItem.get(ContactAccess.Email2Address));
	 	 				vCard.addProperty(email2);
	 	 			}
	           		
	           		if (contactItem.get(ContactAccess.WebAddress) != null) {
	           			Property webProp = vCard.createProperty("URL");
	           			webProp.setString((String)contactItem.get(ContactAccess.WebAddress));
		 	 			vCard.setProperty(webProp);
	 	 			}
	           		
	           		if (contactItem.get(ContactAccess.Role) != null) {
	           			Property roleProp = vCard.createProperty("ROLE");
	           			roleProp.setString((String)contactItem.get(ContactAccess.Role));
		 	 			vCard.setProperty(roleProp);
	 	 			}
	           		
	           		// Only a Date or Number can be formatted here; a String under BirthDay would
	           		// make SimpleDateFormat throw, and that exception is not caught by this
	           		// method.
	           		if (contactItem.get(ContactAccess.BirthDay) != null) {
	           			Property bdayProp = vCard.createProperty("BDAY");
	           			// BirthDay may be a java.util.Date or, as getContactItem returns it, a Long of
	           			// epoch milliseconds; it is written as yyyyMMdd, e.g. 19800315.
	           			bdayProp.setString(formatter.format(contactItem.get(ContactAccess.BirthDay)));
		 	 			vCard.setProperty(bdayProp);
	 	 			}
	           		
	           		if (contactItem.get(ContactAccess.Notes) != null) {
	           			Property noteProp = vCard.createProperty("NOTE");
	           			noteProp.setString((String)contactItem.get(ContactAccess.Notes));
		 	 			vCard.setProperty(noteProp);
	 	 			}

	 	 			// The card text is always encoded as UTF-8, whatever charset was used to parse
	 	 			// it. Closing the element follows setContent, and the folder connection is
	 	 			// then closed in the finally block.
	 	 			contact.setContent(vCard.getString().getBytes("UTF-8"));
	 	 			contact.close();
	    }
    }catch(DataStoreException dse){
    		// Each failure is printed and turned into false. The finally block still closes the
    		// folder connection before the value is returned.
    		dse.printStackTrace();
    		return false;
     }catch(IOException ioe){
     	ioe.printStackTrace(); 
     	return false;
     }catch(PIMException pe){
     	pe.printStackTrace();
     	return false;
     }finally{
	    	 if(dataFolderConnection != null) dataFolderConnection.close();
    }
    
		// A failure is printed and answered with false above.
		return true;
	}
}
