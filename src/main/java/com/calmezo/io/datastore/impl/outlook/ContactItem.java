/*
 * Converts Outlook contact items, reached through JACOB COM dispatch calls, to and from vCard 2.1
 * and 3.0 text. getBytes reads the native item's fields into a new VCard through mapItemToVCard21
 * or mapItemToVCard30, which both build on mapItemToVCard. It then serializes the card, filtered
 * through a profile when the connection reports a remote content type. parse goes the other way:
 * it chooses the 3.0 or 2.1 reader from the folder's content type, adds a fresh item to the
 * folder's Items collection when no native item exists yet, and writes the vCard properties onto
 * it through mapVCardToItem. Both directions share the vCardBuilder set up in the constructor,
 * plus the item, folder and UID prefix inherited from AbstractOutlookItem.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.PIMComponent;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Profile;
import com.soldetor.pim.Property;
import com.soldetor.pim.PropertyList;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
import com.soldetor.pim.impl.DateTime;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

class ContactItem
	extends AbstractOutlookItem
{
	/**
	 * Shared logger for every contact item. It records builder, SMTP lookup and vCard parse
	 * failures, and at debug level the serialized card.
	 */
	private static final Log LOG = LogManager.getLog("ContactItem");

	/**
	 * Each constant holds the same text as its own name and is passed to Dispatch.get or
	 * Dispatch.put as an item property name. Several are also upper-cased and appended to
	 * "X-SOLDETOR-" to name vCard extension properties; for example, User1 becomes
	 * X-SOLDETOR-USER1.
	 */
	public static final String Account = "Account";
	public static final String Anniversary = "Anniversary";
	public static final String AssistantName = "AssistantName";
	public static final String AssistantTelephoneNumber = "AssistantTelephoneNumber";
	public static final String BillingInformation = "BillingInformation";
	public static final String Birthday = "Birthday";
	public static final String Body = "Body";
	public static final String Business2TelephoneNumber = "Business2TelephoneNumber";
	public static final String BusinessAddress = "BusinessAddress";
	public static final String BusinessAddressCity = "BusinessAddressCity";
	public static final String BusinessAddressCountry = "BusinessAddressCountry";
	public static final String BusinessAddressPostalCode = "BusinessAddressPostalCode";
	public static final String BusinessAddressPostOfficeBox = "BusinessAddressPostOfficeBox";
	public static final String BusinessAddressState = "BusinessAddressState";
	public static final String BusinessAddressStreet = "BusinessAddressStreet";
	public static final String BusinessFaxNumber = "BusinessFaxNumber";
	public static final String BusinessHomePage = "BusinessHomePage";
	public static final String BusinessTelephoneNumber = "BusinessTelephoneNumber";
	public static final String CallbackTelephoneNumber = "CallbackTelephoneNumber";
	public static final String CarTelephoneNumber = "CarTelephoneNumber";
	public static final String Categories = "Categories";
	public static final String Children = "Children";
	public static final String CompanyAndFullName = "CompanyAndFullName";
	public static final String CompanyMainTelephoneNumber = "CompanyMainTelephoneNumber";
	public static final String CompanyName = "CompanyName";
	public static final String CreationTime = "CreationTime";
	public static final String CustomerID = "CustomerID";
	public static final String Department = "Department";
	public static final String Email1Address = "Email1Address";
	public static final String Email1AddressType = "Email1AddressType";
	public static final String Email1DisplayName = "Email1DisplayName";
	public static final String Email1EntryID = "Email1EntryID";
	public static final String Email2Address = "Email2Address";
	public static final String Email2AddressType = "Email2AddressType";
	public static final String Email2DisplayName = "Email2DisplayName";
	public static final String Email2EntryID = "Email2EntryID";
	public static final String Email3Address = "Email3Address";
	public static final String Email3AddressType = "Email3AddressType";
	public static final String Email3DisplayName = "Email3DisplayName";
	public static final String Email3EntryID = "Email3EntryID";
	public static final String FileAs = "FileAs";
	public static final String FirstName = "FirstName";
	public static final String FTPSite = "FTPSite";
	public static final String FullName = "FullName";
	public static final String FullNameAndCompany = "FullNameAndCompany";
	public static final String Gender = "Gender";
	public static final String GovernmentIDNumber = "GovernmentIDNumber";
	public static final String Hobby = "Hobby";
	public static final String Home2TelephoneNumber = "Home2TelephoneNumber";
	public static final String HomeAddress = "HomeAddress";
	public static final String HomeAddressCity = "HomeAddressCity";
	public static final String HomeAddressCountry = "HomeAddressCountry";
	public static final String HomeAddressPostalCode = "HomeAddressPostalCode";
	public static final String HomeAddressPostOfficeBox = "HomeAddressPostOfficeBox";
	public static final String HomeAddressState = "HomeAddressState";
	public static final String HomeAddressStreet = "HomeAddressStreet";
	public static final String HomeFaxNumber = "HomeFaxNumber";
	public static final String HomeTelephoneNumber = "HomeTelephoneNumber";
	public static final String Initials = "Initials";
	public static final String InternetFreeBusyAddress = "InternetFreeBusyAddress";
	public static final String ISDNNumber = "ISDNNumber";
	public static final String JobTitle = "JobTitle";
	public static final String Language = "Language";
	public static final String LastFirstAndSuffix = "LastFirstAndSuffix";
	public static final String LastFirstNoSpace = "LastFirstNoSpace";
	public static final String LastFirstNoSpaceCompany = "LastFirstNoSpaceCompany";
	public static final String LastFirstSpaceOnly = "LastFirstSpaceOnly";
	public static final String LastFirstSpaceOnlyCompany = "LastFirstSpaceOnlyCompany";
	public static final String LastModificationTime = "LastModificationTime";
	public static final String LastName = "LastName";
	public static final String LastNameAndFirstName = "LastNameAndFirstName";
	public static final String MailingAddress = "MailingAddress";
	public static final String MailingAddressCity = "MailingAddressCity";
	public static final String MailingAddressCountry = "MailingAddressCountry";
	public static final String MailingAddressPostalCode = "MailingAddressPostalCode";
	public static final String MailingAddressPostOfficeBox = "MailingAddressPostOfficeBox";
	public static final String MailingAddressState = "MailingAddressState";
	public static final String MailingAddressStreet = "MailingAddressStreet";
	public static final String ManagerName = "ManagerName";
	public static final String MiddleName = "MiddleName";
	public static final String Mileage = "Mileage";
	public static final String MobileTelephoneNumber = "MobileTelephoneNumber";
	public static final String NickName = "NickName";
	public static final String Notes = "Notes";
	public static final String OtherAddress = "OtherAddress";
	public static final String OtherAddressCity = "OtherAddressCity";
	public static final String OtherAddressCountry = "OtherAddressCountry";
	public static final String OtherAddressPostalCode = "OtherAddressPostalCode";
	public static final String OtherAddressPostOfficeBox = "OtherAddressPostOfficeBox";
	public static final String OtherAddressState = "OtherAddressState";
	public static final String OtherAddressStreet = "OtherAddressStreet";
	public static final String OtherFaxNumber = "OtherFaxNumber";
	public static final String OtherTelephoneNumber = "OtherTelephoneNumber";
	public static final String OutlookVersion = "OutlookVersion";
	public static final String PagerNumber = "PagerNumber";
	public static final String PersonalHomePage = "PersonalHomePage";
	public static final String PrimaryTelephoneNumber = "PrimaryTelephoneNumber";
	public static final String Profession = "Profession";
	public static final String RadioTelephoneNumber = "RadioTelephoneNumber";
	public static final String ReferredBy = "ReferredBy";
	public static final String Spouse = "Spouse";
	public static final String Subject = "Subject";
	public static final String Suffix = "Suffix";
	public static final String TelexNumber = "TelexNumber";
	public static final String Title = "Title";
	public static final String TTYTDDTelephoneNumber = "TTYTDDTelephoneNumber";
	public static final String User1 = "User1";
	public static final String User2 = "User2";
	public static final String User3 = "User3";
	public static final String User4 = "User4";
	public static final String UserCertificate = "UserCertificate";
	public static final String WebPage = "WebPage";

	/**
	 * Set in the constructor from VCardBuilderFactory. It stays null if the factory throws,
	 * because that failure is only logged.
	 */
	private VCardBuilder vCardBuilder;
	/**
	 * Property set identifier passed with the tags in CdoContact_EmailOriginalEntryID to
	 * mapiContact.getField. It is used only on the MAPI path of getSMTPAddress when Redemption is
	 * not supported.
	 */
	private static final String CdoPropSetID3 = "0420060000000000C000000000000046";
	/**
	 * Indexed by emailIndex 0 to 2, in step with ContactItem_EmailEntryID, so index 1 selects the
	 * tag for the second e-mail slot.
	 */
	private static final String[] CdoContact_EmailOriginalEntryID = { "0x8085",
	    "0x8095", "0x80A5"};
	/**
	 * Item property names read through Dispatch.get for an e-mail's entry id when Redemption is
	 * supported. Index 0, 1 and 2 match Email1Address, Email2Address and Email3Address.
	 */
	private static final String[] ContactItem_EmailEntryID = { "Email1EntryID",
	    "Email2EntryID", "Email3EntryID"};

	public ContactItem (AbstractFolderConnection dataFolderConnection,
	                    Object nativeItem)
     throws IOException
	{
		// Wraps the raw COM dispatch with Redemption.wrap before it reaches the superclass, so
		// every later Dispatch.get and Dispatch.put in this class goes to the wrapped object.
		super (dataFolderConnection,
					 Redemption.wrap ((Dispatch) nativeItem, "nxoutlook.nxContactItem"));
		// Prefix joined with the item id to form the vCard UID in mapItemToVCard.
		UID_PREFIX = "SOLDETOR:OUTLOOK:CONTACT:";
		Vector supportedTypes = new Vector ();
		supportedTypes.addElement (new ContentType ("text/x-vCard", "2.1"));
		supportedTypes.addElement (new ContentType ("text/vcard", "3.0"));
		// getBytes reads this field to choose between the 2.1 and 3.0 export. With the value set
		// here, export produces vCard 2.1.
		defaultContentType = new ContentType ("text/x-vCard", "2.1");
		// A factory failure is logged and the constructor still completes, leaving vCardBuilder
		// null.
		try { vCardBuilder = VCardBuilderFactory.getInstance (); }
		catch (PIMException pe) { LOG.error ("Failed to get VCardBuilderFactory", pe); }
	}

	public boolean parse (byte[] data)
		throws DataFolderException
	{
		// The whole byte array is wrapped in memory. The vCard builder reads it from there in one
		// parse.
		ByteArrayInputStream inStream = new ByteArrayInputStream (data);

		// The choice needs an exact, case-sensitive match on "text/vcard" to use the 3.0 reader.
		// Any other name, including "text/x-vCard", goes to the 2.1 reader. Both readers return
		// true on success and false when parsing fails.
		if ("text/vcard".equals (outlookFolder.getContentType ().getName ()))
			return mapVCard30ToItem (inStream);
		else return mapVCard21ToItem (inStream);
	}

	public byte[] getBytes ()
		throws DataFolderException,
		IOException
	{
		// When no native item is bound yet, there is nothing to export, so the shared empty array
		// is returned instead of building a card.
		if (nativeItem == null) return AbstractDataElement.EMPTY_BYTE_ARRAY;
		VCard vCard = null;

		// The version is chosen from defaultContentType, not from the folder's content type that
		// parse uses. The 3.0 branch adds NICKNAME and CATEGORIES on top of the shared mapping.
		if ("text/vcard".equals (defaultContentType.getName ()))
		{
			vCard = createVCard ("text/vcard");
			mapItemToVCard30 (nativeItem, vCard);
		}

		else
		{
			vCard = createVCard ("text/x-vCard");
			mapItemToVCard21 (nativeItem, vCard);
		}

		// createVCard returns null when the builder throws PIMException. This guard turns that
		// case into an empty result.
		if (vCard == null) return AbstractDataElement.EMPTY_BYTE_ARRAY;
		// The remote device's content-type description, when present, is wrapped in a
		// CTTypeProfile that is passed to getString. When it is absent, profile stays null and is
		// passed as null.
		DEVINFCTTypeElement remoteContentType =
			((AbstractFolderConnection) getDataFolderConnection ()).
			getRemoteContentType ();
		Profile profile = null;
		if (remoteContentType != null)
			profile = new CTTypeProfile (remoteContentType);
		// Two debug lines log the card twice, once without and once with the profile, so the
		// effect of the profile on the output can be compared.
		if (LOG.isDebugEnabled ())
			LOG.debug ("getBytes(): " + vCard.getString ());
		if (LOG.isDebugEnabled ())
			LOG.debug ("getBytes() with profile: " +
								 vCard.getString (profile));
		// String.getBytes() with no argument encodes the text in the platform default charset.
		return vCard.getString (profile).getBytes ();
	}

	private void mapItemToVCard21 (Dispatch item,
                               VCard vCard)
	{
		// vCard 2.1 gets exactly the shared field mapping, with no extra properties.
		mapItemToVCard (item, vCard);
	}

	private void mapItemToVCard30 (Dispatch item,
                               VCard vCard)
	{
		// The shared mapping runs first, and then the two properties only emitted for 3.0 are
		// appended.
		mapItemToVCard (item, vCard);

		// NICKNAME
		Variant nicknameVariant = Dispatch.get (item, NickName);
		// Only a null variant is skipped here. An empty nickname still produces an empty NICKNAME
		// property, unlike the length-checked fields elsewhere.
		if (!nicknameVariant.isNull ())
		{
			Property nickname = vCard.createProperty ("NICKNAME");
			nickname.setString (nicknameVariant.toString ());
			vCard.addProperty (nickname);
		}

		// CATEGORIES
		Variant categoriesVariant = Dispatch.get (item, "Categories");
		if (!categoriesVariant.isNull () &&
        categoriesVariant.toString ().length () > 0)
		{
			Property categoriesProp = vCard.createProperty ("CATEGORIES");
			String categories = categoriesVariant.toString ();
			// Outlook's comma-separated list is re-joined with whitespace trimmed from each entry.
			// For example, "Work, Friends ,VIP" becomes "Work,Friends,VIP". StringTokenizer skips
			// empty tokens, so "a,,b" becomes "a,b".
			StringTokenizer st = new StringTokenizer (categories, ",");
			StringBuffer sb = new StringBuffer (categories.length ());
			while (st.hasMoreTokens ())
			{
				String token = st.nextToken ();
				sb.append (token.trim ());
				if (st.hasMoreTokens ()) sb.append (',');
			}
			categoriesProp.setString (sb.toString ());
			vCard.addProperty (categoriesProp);
		}
	}

	private void mapItemToVCard (Dispatch item,
                               VCard vCard)
	{
		// Builds the properties shared by both vCard versions, in a fixed order. Absent or empty
		// Outlook fields mostly produce no property at all.
		Variant fileAsVariant;

		// FN
		fileAsVariant = Dispatch.get (item, FileAs);
		// setProperty is used rather than addProperty, so the FN value replaces any earlier one
		// instead of adding a second FN.
		if (!fileAsVariant.isNull ())
			vCard.setProperty (vCard.createProperty ("FN",
                                               fileAsVariant.toString ()));

		// N
		String nameLast = "";
		String nameFirst = "";
		String nameAddtl = "";
		String namePrefix = "";
		String nameSuffix = "";

		Variant lastNameVariant = Dispatch.get (item, LastName);
		if (!lastNameVariant.isNull ())
			nameLast = lastNameVariant.toString ();
		Variant firstNameVariant = Dispatch.get (item, FirstName);
		if (!firstNameVariant.isNull ())
			nameFirst = firstNameVariant.toString ();
		Variant middleNameVariant = Dispatch.get (item, MiddleName);
		if (!middleNameVariant.isNull ())
			nameAddtl = middleNameVariant.toString ();
		Variant titleVariant = Dispatch.get (item, Title);
		if (!titleVariant.isNull ())
			namePrefix = titleVariant.toString ();
		Variant suffixVariant = Dispatch.get (item, Suffix);
		if (!suffixVariant.isNull ())
			nameSuffix = suffixVariant.toString ();
		vCard.setProperty (vCard.createProperty ("N", nameLast + ";" +
                                             nameFirst + ";" +
                                             nameAddtl + ";" +
                                             namePrefix + ";" +
                                             nameSuffix));

		// ADR Home
		Variant homeAddressVariant = Dispatch.get (item, HomeAddress);
		// The combined HomeAddress text only decides whether an ADR is emitted at all. The
		// components come from the separate fields: index 2 street, 3 city, 4 state, 5 postal
		// code, 6 country. Indexes 0 and 1 are always exported as empty.
		if (!homeAddressVariant.isNull () &&
        homeAddressVariant.toString ().length () > 0)
		{
			Property address = vCard.createProperty ("ADR");
			address.setField (0, "");					// post office box
			address.setField (1, "");					// extended address
			Variant homeAddressStreetVariant =
				Dispatch.get (item, HomeAddressStreet);
			if (!homeAddressStreetVariant.isNull ())
				address.setField (2, homeAddressStreetVariant.toString ());
			Variant homeAddressCityVariant =
				Dispatch.get (item, HomeAddressCity);
			if (!homeAddressCityVariant.isNull ())
				address.setField (3, homeAddressCityVariant.toString ());
			Variant homeAddressStateVariant =
				Dispatch.get (item, HomeAddressState);
			if (!homeAddressStateVariant.isNull ())
				address.setField (4, homeAddressStateVariant.toString ());
			Variant homeAddressPostalCodeVariant =
				Dispatch.get (item, HomeAddressPostalCode);
			if (!homeAddressPostalCodeVariant.isNull ())
				address.setField (5, homeAddressPostalCodeVariant.toString ());
			Variant homeAddressCountryVariant =
				Dispatch.get (item, HomeAddressCountry);
			if (!homeAddressCountryVariant.isNull ())
				address.setField (6, homeAddressCountryVariant.toString ());
			address.setParameter ("TYPE", "HOME");
			vCard.addProperty (address);
		}

		// ADR Business
		Variant businessAddressVariant = Dispatch.get (item, BusinessAddress);
		// Same layout as the home block. The business address is tagged TYPE=WORK, which
		// mapVCardToItem looks up on import.
		if (!businessAddressVariant.isNull () &&
        businessAddressVariant.toString ().length () > 0)
		{
			Property address = vCard.createProperty ("ADR");
			address.setField (0, "");					// post office box
			address.setField (1, "");					// extended address
			Variant businessAddressStreetVariant =
				Dispatch.get (item, BusinessAddressStreet);
			if (!businessAddressStreetVariant.isNull ())
				address.setField (2, businessAddressStreetVariant.toString ());
			Variant businessAddressCityVariant =
				Dispatch.get (item, BusinessAddressCity);
			if (!businessAddressCityVariant.isNull ())
				address.setField (3, businessAddressCityVariant.toString ());
			Variant businessAddressStateVariant =
				Dispatch.get (item, BusinessAddressState);
			if (!businessAddressStateVariant.isNull ())
				address.setField (4, businessAddressStateVariant.toString ());
			Variant businessAddressPostalCodeVariant =
				Dispatch.get (item, BusinessAddressPostalCode);
			if (!businessAddressPostalCodeVariant.isNull ())
				address.setField (5, businessAddressPostalCodeVariant.toString ());
			Variant businessAddressCountryVariant =
				Dispatch.get (item, BusinessAddressCountry);
			if (!businessAddressCountryVariant.isNull ())
				address.setField (6, businessAddressCountryVariant.toString ());
			address.setParameter ("TYPE", "WORK");
			vCard.addProperty (address);
		}

		// ADR Other
		Variant otherAddressVariant = Dispatch.get (item, OtherAddress);
		// The Outlook "other" address is exported with TYPE=POSTAL. On import, only HOME and WORK
		// addresses are looked up by type.
		if (!otherAddressVariant.isNull () &&
        otherAddressVariant.toString ().length () > 0)
		{
			Property address = vCard.createProperty ("ADR");
			address.setField (0, "");					// post office box
			address.setField (1, "");					// extended address
			Variant otherAddressStreetVariant =
				Dispatch.get (item, OtherAddressStreet);
			if (!otherAddressStreetVariant.isNull ())
				address.setField (2, otherAddressStreetVariant.toString ());
			Variant otherAddressCityVariant =
				Dispatch.get (item, OtherAddressCity);
			if (!otherAddressCityVariant.isNull ())
				address.setField (3, otherAddressCityVariant.toString ());
			Variant otherAddressStateVariant =
				Dispatch.get (item, OtherAddressState);
			if (!otherAddressStateVariant.isNull ())
				address.setField (4, otherAddressStateVariant.toString ());
			Variant otherAddressPostalCodeVariant =
				Dispatch.get (item, OtherAddressPostalCode);
			if (!otherAddressPostalCodeVariant.isNull ())
				address.setField (5, otherAddressPostalCodeVariant.toString ());
			Variant otherAddressCountryVariant =
				Dispatch.get (item, OtherAddressCountry);
			if (!otherAddressCountryVariant.isNull ())
				address.setField (6, otherAddressCountryVariant.toString ());
			address.setParameter ("TYPE", "POSTAL");
			vCard.addProperty (address);
		}

		// LABEL
		addStringProperty (item, MailingAddress, vCard, "LABEL",
                       "ENCODING", "QUOTED-PRINTABLE");

		// EMAIL1-3
		addEmailProperty (item, Email1Address, 0, vCard, true);
		addEmailProperty (item, Email2Address, 1, vCard, false);
		addEmailProperty (item, Email3Address, 2, vCard, false);

		// TEL Business
		addStringProperty (item, BusinessTelephoneNumber, vCard,
                       "TEL", "TYPE", "WORK");
		addStringProperty (item, Business2TelephoneNumber, vCard,
                       "TEL", "TYPE", "WORK");
		addStringProperty (item, CompanyMainTelephoneNumber, vCard,
                       "TEL", "TYPE", "WORK");
		Variant businessFaxNumberVariant =
			Dispatch.get (item, BusinessFaxNumber);
		// setParameter followed by addParameter leaves both FAX and WORK on TYPE. On import, the
		// FAX branch then picks BusinessFaxNumber.
		if (!businessFaxNumberVariant.isNull () &&
        businessFaxNumberVariant.toString ().length () > 0)
		{
			Property tel = vCard.createProperty ("TEL");
			tel.setString (businessFaxNumberVariant.toString ());
			tel.setParameter ("TYPE", "FAX");
			tel.addParameter ("TYPE", "WORK");
			vCard.addProperty (tel);
		}

		// TEL Home
		addStringProperty (item, HomeTelephoneNumber, vCard,
                       "TEL", "TYPE", "HOME");
		addStringProperty (item, Home2TelephoneNumber, vCard,
                       "TEL", "TYPE", "HOME");
		Variant homeFaxNumberVariant = Dispatch.get (item, HomeFaxNumber);
		if (!homeFaxNumberVariant.isNull () &&
        homeFaxNumberVariant.toString ().length () > 0)
		{
			Property tel = vCard.createProperty ("TEL");
			tel.setString (homeFaxNumberVariant.toString ());
			tel.setParameter ("TYPE", "FAX");
			tel.addParameter ("TYPE", "HOME");
			vCard.addProperty (tel);
		}

		// TEL Pager
		addStringProperty (item, PagerNumber, vCard, "TEL", "TYPE", "PAGER");

		// TEL Car
		addStringProperty (item, CarTelephoneNumber, vCard, "TEL", "TYPE", "CAR");

		// TEL Cell
		addStringProperty (item, MobileTelephoneNumber, vCard, "TEL", "TYPE", "CELL");

		// TEL Preferred
		Variant primaryTelephoneNumberVariant =
			Dispatch.get (item, PrimaryTelephoneNumber);
		// The primary number carries only the preferred flag and no TYPE. On import, a PREF number
		// without HOME or WORK maps back to PrimaryTelephoneNumber.
		if (!primaryTelephoneNumberVariant.isNull () &&
        primaryTelephoneNumberVariant.toString ().length () > 0)
		{
			Property tel = vCard.createProperty ("TEL");
			tel.setString (primaryTelephoneNumberVariant.toString ());
			tel.setPreferred (true);
			vCard.addProperty (tel);
		}

		// TEL Other
		addStringProperty (item, OtherFaxNumber, vCard, "TEL", "TYPE", "FAX");
		addStringProperty (item, OtherTelephoneNumber, vCard, "TEL");

		// ORG
		Variant companyNameVariant = Dispatch.get (item, CompanyName);
		// ORG is emitted only when a company name exists. The department goes into field 1 even
		// when it is empty, as long as it is not null.
		if (!companyNameVariant.isNull () &&
        companyNameVariant.toString ().length () > 0)
		{
			Property org = vCard.createProperty ("ORG");
			org.setField (0, companyNameVariant.toString ());
			Variant departmentVariant =
				Dispatch.get (item, Department);
			if (!departmentVariant.isNull ())
				org.setField (1, departmentVariant.toString ());
			vCard.addProperty (org);
		}

		// ROLE
		addStringProperty (item, Profession, vCard, "ROLE");

		// TITLE
		addStringProperty (item, JobTitle, vCard, "TITLE");

		// URL
		addStringProperty (item, WebPage, vCard, "URL");

		// REV
		Variant lastModificationTimeVariant = Dispatch.get (item, LastModificationTime);
		// The modification-time variant only gates the property. The REV value itself comes from
		// getRevision(item).
		if (!lastModificationTimeVariant.isNull () &&
        lastModificationTimeVariant.toString ().length () > 0)
		{
			Property revProp = vCard.createProperty ("REV");
			revProp.setDate (getRevision (item));
			vCard.addProperty (revProp);
		}

		// BDAY
		Variant birthdayVariant = Dispatch.get (item, Birthday);
		// Birthday is an OLE date as a double. isValidDate filters it before it is converted
		// through variantTimeToLong into a date string. setProperty keeps a single BDAY.
		if (!birthdayVariant.isNull ()
				&& isValidDate (birthdayVariant.toDate ()))
		{
			Property bdayProp = vCard.createProperty ("BDAY");
			double birthday = birthdayVariant.toDate ();
      bdayProp.setString (DateTime.toDate(variantTimeToLong(birthday)));
			vCard.setProperty (bdayProp);
		}

		// Anniversary
		Variant anniversaryVariant = Dispatch.get (item, Anniversary);

		if (!anniversaryVariant.isNull ()
				&& isValidDate (anniversaryVariant.toDate ()))
		{
			// The anniversary is exported as X-SOLDETOR-ANNIVERSARY carrying VALUE=DATE, using the
			// same date conversion as the birthday.
			Property xprop = vCard.createProperty ("X-SOLDETOR-" + Anniversary.toUpperCase ());
			double dtAnniversary = anniversaryVariant.toDate ();
      xprop.setString (DateTime.toDate(variantTimeToLong(dtAnniversary)));
			xprop.setParameter ("VALUE", "DATE");
			vCard.addProperty (xprop);
		}

		// NOTE
		addStringProperty (item, Body, vCard, "NOTE");

		// UID
		Property uidProp = vCard.createProperty ("UID");
		// The UID is the fixed prefix followed by the item's id from getId. For example, id "ABC"
		// gives "SOLDETOR:OUTLOOK:CONTACT:ABC".
		String uid = UID_PREFIX + getId (item);
		uidProp.setString (uid);
		vCard.addProperty (uidProp);

		// Custom Properties
		addStringProperty(item, AssistantName, vCard,
			"X-SOLDETOR-" + AssistantName.toUpperCase (), "ENCODING", "QUOTED-PRINTABLE");
		addStringProperty(item, Spouse, vCard,
			"X-SOLDETOR-" + Spouse.toUpperCase (), "ENCODING", "QUOTED-PRINTABLE");

		addStringProperty (item, User1, vCard,
			"X-SOLDETOR-" + User1.toUpperCase ());
		addStringProperty (item, User2, vCard,
			"X-SOLDETOR-" + User2.toUpperCase ());
		addStringProperty (item, User3, vCard,
			"X-SOLDETOR-" + User3.toUpperCase ());
		addStringProperty (item, User4, vCard,
			"X-SOLDETOR-" + User4.toUpperCase ());
		addStringProperty (item, AssistantTelephoneNumber, vCard,
											 "X-SOLDETOR-" + AssistantTelephoneNumber.toUpperCase ());
		addStringProperty (item, Children, vCard,
											 "X-SOLDETOR-" + Children.toUpperCase ());

		// Gender
		Variant genderVariant = Dispatch.get (item, Gender);
		// A Gender value of integer 0 is skipped. Any other value is written as the variant's
		// string form.
		if (!genderVariant.isNull () && genderVariant.toInt () != 0) {
			Property xprop = vCard.createProperty ("X-SOLDETOR-" + Gender.toUpperCase ());
			xprop.setString(genderVariant.toString());
			vCard.addProperty (xprop);
		}

		addStringProperty (item, Hobby, vCard,
											 "X-SOLDETOR-" + Hobby.toUpperCase ());
		addStringProperty (item, Language, vCard,
											 "X-SOLDETOR-" + Language.toUpperCase ());
		addStringProperty (item, ManagerName, vCard,
											 "X-SOLDETOR-" + ManagerName.toUpperCase ());
		addStringProperty (item, Mileage, vCard,
											 "X-SOLDETOR-" + Mileage.toUpperCase ());
	}

	private void addEmailProperty (Dispatch item, String itemFieldName,
																 int emailIndex, VCard vCard,boolean preferred)
	{
		// The stored e-mail text only decides whether an EMAIL property is added. Its value is
		// replaced by a resolved SMTP address when one can be obtained.
		Variant emailAddressVariant = Dispatch.get (item, itemFieldName);
		if (!emailAddressVariant.isNull () &&
        emailAddressVariant.toString ().length () > 0)
		{
			Property email = vCard.createProperty ("EMAIL");

			// Prefer the resolved SMTP address, fall back to the stored one
			String address = null;
			try {
				address = getSMTPAddress (item, emailIndex,
					((OutlookFolder) getDataFolderConnection ().getDataFolder ()).getNativeFolder ());
			} catch (DataFolderException e) {
				LOG.error ("Unexpected DataFolderException", e);
			}

			// This fallback covers every case where getSMTPAddress yields null: no MAPI session
			// without Redemption support, no entry id, or a failed lookup.
			if (address == null)
				address = emailAddressVariant.toString ();
			email.setString (address);
			email.setPreferred (preferred);
			vCard.addProperty (email);
		}
	}

	private String getSMTPAddress (Dispatch contactItem, int emailIndex, Dispatch folder)
	{
		// Resolves an e-mail slot's entry id to an SMTP address. A null result tells the caller to
		// use the stored address.
		String smtpAddress = null;
		MAPISession mapiSession = getMAPISession(); 

		// With a MAPI session, the contact is reopened as a MAPI message from its entry id and the
		// folder's StoreID. The slot's entry id is then taken either from the item property (when
		// Redemption is supported) or from a named MAPI field.
		if (mapiSession != null) {
			try 
			{
				String entryId = AbstractOutlookItem.getId(contactItem);
				String storeId = Dispatch.get(folder, "StoreID").toString();
				MAPIObject mapiContact = mapiSession.getMessage(entryId, storeId);
				if (mapiContact != null) {
					Variant smtpAddressEntryId = null;
					if (Redemption.isSupported()) {
						smtpAddressEntryId = Dispatch.get(contactItem, ContactItem_EmailEntryID[emailIndex]);
					} else {
						smtpAddressEntryId = mapiContact.getField(CdoContact_EmailOriginalEntryID[emailIndex], CdoPropSetID3);
					}

					// Both a missing variant and a null variant leave smtpAddress null. Otherwise
					// the single-argument overload turns the entry id string into the address.
					if (smtpAddressEntryId != null && !smtpAddressEntryId.isNull ())
					{
						smtpAddress = getSMTPAddress(smtpAddressEntryId.toString());
					}
					// The MAPI message is closed once its fields have been read.
					mapiContact.close ();
				}
			} 
			catch (Exception e)
			{
				// Any failure on this path is logged and swallowed, so the method returns null and
				// the caller falls back.
				LOG.error ("Failed to get SMTP address", e);
			}
		} else if (Redemption.isSupported()) {
			try 
			{
				Variant smtpAddressEntryId = Dispatch.get (contactItem, ContactItem_EmailEntryID [emailIndex]);
				if (smtpAddressEntryId != null && !smtpAddressEntryId.isNull ())
				{
					smtpAddress = getSMTPAddress(smtpAddressEntryId.toString());
				}
			} 
			catch (Exception e)
			{
				LOG.error ("Failed to get SMTP address", e);
			}
		}
		
		return smtpAddress;
	}

	private void addStringProperty (Dispatch item, String itemFieldName,
                                  VCard vCard, String propertyName)
	{
		// Convenience form that adds the property with no parameter.
		addStringProperty (item, itemFieldName, vCard, propertyName, null, null);
	}

	private void addStringProperty (Dispatch item, String itemFieldName,
                                  VCard vCard, String propertyName,
                                  String parameterType, String parameterValue)
	{
		// Skips fields that are null or empty, so blank Outlook values never become empty vCard
		// properties. A null parameterType means no parameter is attached.
		Variant itemFieldValue = Dispatch.get (item, itemFieldName);
		if (!itemFieldValue.isNull ()
				&& itemFieldValue.toString ().length () > 0)
		{
			Property prop = vCard.createProperty (propertyName);
			prop.setString (itemFieldValue.toString ());
			if (parameterType != null)
				prop.setParameter (parameterType, parameterValue);
			vCard.addProperty (prop);
		}
	}

	protected boolean mapVCard21ToItem (InputStream inStream)
	{
		try
		{
			// The card is parsed before any Outlook item is created, so malformed input returns
			// false without leaving an empty contact in the folder.
			VCard vCard = vCardBuilder.parse (inStream, "text/x-vCard");
			if (nativeItem == null)
			{
				// When no item is bound yet, a new one is added to the folder's Items collection,
				// passing the folder type. It is wrapped the same way as in the constructor and
				// stored in nativeItem, so later calls such as getBytes use it.
				Dispatch itemList =
					Dispatch.get (outlookFolder.getNativeFolder (), "Items").toDispatch ();
				nativeItem =
					Redemption.wrap ((Dispatch) Dispatch.call (itemList, "Add",
                                   new Variant (outlookFolder.getFolderType ())).toDispatch (),
                           "nxoutlook.nxContactItem");
			}
			mapVCardToItem (vCard, nativeItem);
			return true;
		}

		catch (PIMException pe)
		{
			// A parse failure is logged and reported as false. The IOException branch below
			// returns false without logging.
			LOG.error ("PIMException", pe);
			return false;
		}

		catch (IOException ioe)
		{
			return false;
		}
	}

	protected boolean mapVCard30ToItem (InputStream inStream)
	{
		try
		{
			// Same flow as the 2.1 reader, using the 3.0 parser, followed by the 3.0-only NICKNAME
			// and CATEGORIES fields.
			VCard vCard = vCardBuilder.parse (inStream, "text/vcard");
			if (nativeItem == null)
			{
				Dispatch itemList =
					Dispatch.get (outlookFolder.getNativeFolder (), "Items").toDispatch ();
				nativeItem =
					Redemption.wrap ((Dispatch) Dispatch.call (itemList, "Add",
                                   new Variant (outlookFolder.getFolderType ())).toDispatch (),
                           "nxoutlook.nxContactItem");
			}
			mapVCardToItem (vCard, nativeItem);

			// NICKNAME
			if (vCard.getProperty ("NICKNAME") != null)
				Dispatch.put (nativeItem, "NickName", new Variant (vCard.getProperty ("NICKNAME").getString ()));

			// CATEGORIES
			if (vCard.getProperty ("CATEGORIES") != null)
			{
				// Categories are trimmed and re-joined with commas, as in export. For example, "A
				// , B" is stored as "A,B", and empty entries are dropped.
				String categories = vCard.getProperty ("CATEGORIES").getString ();
				StringTokenizer st = new StringTokenizer (categories, ",");
				StringBuffer sb = new StringBuffer (categories.length () +
                                            st.countTokens ());
				while (st.hasMoreTokens ())
				{
					sb.append (st.nextToken ().trim ());
					if (st.hasMoreTokens ()) sb.append (',');
				}
				Dispatch.put (nativeItem, "Categories", new Variant (sb.toString ()));
			}

			return true;
		}

		catch (PIMException pe)
		{
			return false;
		}

		catch (IOException ioe)
		{
			return false;
		}
	}

	/**
	 * Map vCard values to Outlook fields
	 */
	protected boolean mapVCardToItem (VCard vCard, Object nativeItem)
	{
		// FN
		if (vCard.getProperty ("FN") != null)
			Dispatch.put (nativeItem, FileAs,
                    new Variant (vCard.getProperty ("FN").getString ()));
		// N
		if (vCard.getProperty ("N") != null)
		{
			// Only N components that are present are written. If getField throws
			// IndexOutOfBoundsException for a short N value, the components already written stay
			// and the rest are skipped.
			Property name = vCard.getProperty ("N");

			try
			{
				if (name.getField (0) != null)
					Dispatch.put (nativeItem, LastName, new Variant (name.getField (0)));
				if (name.getField (1) != null)
					Dispatch.put (nativeItem, FirstName, new Variant (name.getField (1)));
				if (name.getField (2) != null)
					Dispatch.put (nativeItem, MiddleName, new Variant (name.getField (2)));
				if (name.getField (3) != null)
					Dispatch.put (nativeItem, Title, new Variant (name.getField (3)));
				if (name.getField (4) != null)
					Dispatch.put (nativeItem, Suffix, new Variant (name.getField (4)));
			}
			catch (IndexOutOfBoundsException iobe) {}
		}

		// TITLE
		if (vCard.getProperty ("TITLE") != null)
			Dispatch.put (nativeItem, "JobTitle",
										new Variant (vCard.getProperty ("TITLE").getString ()));

		// ORG
		if (vCard.getProperty ("ORG") != null)
		{
			// The ORG text is split on ';'. StringTokenizer collapses empty tokens, so ";Sales"
			// makes "Sales" the company name and leaves the department unchanged.
			StringTokenizer orgTokenizer = new StringTokenizer (vCard.getProperty ("ORG").getString (), ";");

			if (orgTokenizer.hasMoreTokens ())
			{
				String companyName = orgTokenizer.nextToken ();
				Dispatch.put (nativeItem, CompanyName, companyName);
			}

			if (orgTokenizer.hasMoreTokens ())
			{
				String department = orgTokenizer.nextToken ();
				Dispatch.put (nativeItem, Department, department);
			}
		}

		// ROLE
		if (vCard.getProperty ("ROLE") != null)
			Dispatch.put (nativeItem, Profession,
                    new Variant (vCard.getProperty ("ROLE").getString ()));

		// TEL
		Property[] telPropList = vCard.getProperties ("TEL");
		// The order of the checks decides each number's target. CELL, CAR and PAGER win over
		// everything else. FAX is checked before HOME and WORK, so "WORK,FAX" becomes
		// BusinessFaxNumber. PREF only counts when neither HOME nor WORK is present. Untyped
		// numbers go to OtherTelephoneNumber, and a later one overwrites an earlier one.
		if (telPropList.length > 0)
		{
			Property telProp = null;
			int home = 0;
			int work = 0;
			int tCnt = telPropList.length;
			for (int idx = 0; idx < tCnt; idx++)
			{
				telProp = telPropList[idx];
				if (telProp.containsParameter ("TYPE", "CELL"))
					Dispatch.put (nativeItem, MobileTelephoneNumber, telProp.getString ());
				else if (telProp.containsParameter ("TYPE", "CAR"))
					Dispatch.put (nativeItem, CarTelephoneNumber, telProp.getString ());
				else if (telProp.containsParameter ("TYPE", "PAGER"))
					Dispatch.put (nativeItem, PagerNumber, telProp.getString ());
				else if (telProp.containsParameter ("TYPE", "PREF") &&
                 !telProp.containsParameter ("TYPE", "HOME") &&
                 !telProp.containsParameter ("TYPE", "WORK"))
					Dispatch.put (nativeItem, PrimaryTelephoneNumber, telProp.getString ());
				else if (telProp.containsParameter ("TYPE", "FAX"))
				{
					if (telProp.containsParameter ("TYPE", "WORK"))
						Dispatch.put (nativeItem, BusinessFaxNumber, telProp.getString ());
					else if (telProp.containsParameter ("TYPE", "HOME"))
						Dispatch.put (nativeItem, HomeFaxNumber, telProp.getString ());
					else
						Dispatch.put (nativeItem, OtherFaxNumber, telProp.getString ());
				}

				else if (telProp.containsParameter ("TYPE", "HOME"))
				{
					// Home numbers fill Home, then Home2. A third or later home number is written
					// to OtherTelephoneNumber.
					if (home == 0)
						Dispatch.put (nativeItem, HomeTelephoneNumber, telProp.getString ());
					else if (home == 1)
						Dispatch.put (nativeItem, Home2TelephoneNumber, telProp.getString ());
					else
						Dispatch.put (nativeItem, OtherTelephoneNumber, telProp.getString ());
					home++;
				}

				else if (telProp.containsParameter ("TYPE", "WORK"))
				{
					// Work numbers fill Business, Business2 and CompanyMain in order, matching the
					// export order. A fourth or later work number goes to OtherTelephoneNumber.
					if (work == 0)
						Dispatch.put (nativeItem, BusinessTelephoneNumber, telProp.getString ());
					else if (work == 1)
						Dispatch.put (nativeItem, Business2TelephoneNumber, telProp.getString ());
					else if (work == 2)
						Dispatch.put (nativeItem, CompanyMainTelephoneNumber, telProp.getString ());
					else
						Dispatch.put (nativeItem, OtherTelephoneNumber, telProp.getString ());
					work++;
				}

				else Dispatch.put (nativeItem, OtherTelephoneNumber, telProp.getString ());
			}
		}

		// ADR Home
		if (vCard.getProperty ("ADR", "HOME") != null)
		{
			// The preferred HOME address becomes the home address and one other HOME address
			// becomes the Outlook "other" address. With two and none preferred: adrProp is [0] and
			// other is [1]. With [1] preferred: adrProp is [1] and other is [0]. With a single
			// address, other stays null. If several are preferred, the last one wins.
			Property[] adrProps = vCard.getProperties ("ADR", "HOME");
			Property adrProp = null;
			Property other = null;

			adrProp = adrProps[0];
			if (adrProps.length > 1)
			{
				other = adrProp;
				for (int i = 0; i < adrProps.length; i++)
				{
					Property prop = adrProps[i];
					if (prop.isPreferred ())
					{
						adrProp = prop;
						if (i == 0)
							other = adrProps[1];
					}
				}
				if (adrProp.equals (other))
					other = adrProps[1];
			}
			// Field 1, the extended address, has no Outlook target and is not stored.
			Dispatch.put (nativeItem, HomeAddressPostOfficeBox, adrProp.getField (0));
			Dispatch.put (nativeItem, HomeAddressStreet,        adrProp.getField (2));
			Dispatch.put (nativeItem, HomeAddressCity,          adrProp.getField (3));
			Dispatch.put (nativeItem, HomeAddressState,         adrProp.getField (4));
			Dispatch.put (nativeItem, HomeAddressPostalCode,    adrProp.getField (5));
			Dispatch.put (nativeItem, HomeAddressCountry,       adrProp.getField (6));

			if (other != null)
			{
				Dispatch.put (nativeItem, OtherAddressPostOfficeBox, other.getField (0));
				Dispatch.put (nativeItem, OtherAddressStreet,        other.getField (2));
				Dispatch.put (nativeItem, OtherAddressCity,          other.getField (3));
				Dispatch.put (nativeItem, OtherAddressState,         other.getField (4));
				Dispatch.put (nativeItem, OtherAddressPostalCode,    other.getField (5));
				Dispatch.put (nativeItem, OtherAddressCountry,       other.getField (6));
			}
		}

		// ADR Business
		if (vCard.getProperty ("ADR", "WORK") != null)
		{
			// Only the first WORK address is used. Any further work addresses are ignored.
			Property addrProp = vCard.getProperty ("ADR", "WORK");
			Dispatch.put (nativeItem, BusinessAddressPostOfficeBox, addrProp.getField (0));
			Dispatch.put (nativeItem, BusinessAddressStreet,        addrProp.getField (2));
			Dispatch.put (nativeItem, BusinessAddressCity,          addrProp.getField (3));
			Dispatch.put (nativeItem, BusinessAddressState,         addrProp.getField (4));
			Dispatch.put (nativeItem, BusinessAddressPostalCode,    addrProp.getField (5));
			Dispatch.put (nativeItem, BusinessAddressCountry,       addrProp.getField (6));
		}

		// LABEL
		if (vCard.getProperty ("ADR") == null &&
        (vCard.getProperty ("LABEL") != null))
			Dispatch.put (nativeItem, MailingAddress,
                    new Variant (vCard.getProperty ("LABEL").getString ()));

		// EMAIL
		Vector emailList = null;
		// Preferred addresses go to Email1 and are removed from the vCard passed in, which changes
		// the caller's card. The remaining addresses are read again and shifted by one slot. For
		// example, A, B(pref), C gives B to Email1, A to Email2 and C to Email3. Anything beyond
		// three slots is dropped, and every slot's type is set to SMTP.
		Property[] emails = vCard.getProperties("EMAIL");
		if(emails != null && emails.length > 0) {
			emailList = new Vector(emails.length);
			for(int i=0;i<emails.length;i++) {
				emailList.add(emails[i]);
			}
		}
		if(emailList != null && emailList.size() > 0) {
			boolean pref = false;
			for(Iterator itr=emailList.iterator() ; itr.hasNext() ; ) {
				Property prop = (Property)itr.next();
				if(prop.isPreferred()) {
					pref = true;
					Dispatch.put(nativeItem, Email1Address, prop.getString());
					Dispatch.put(nativeItem, Email1AddressType, new Variant("SMTP"));
					vCard.removeProperty(prop);
				}
			}
			List list = Arrays.asList(vCard.getProperties ("EMAIL"));
			int idx = 0;
			for(int i=0;i<list.size();i++) {
				Property emailProp = (Property)list.get(i);
				idx = i;
				if(pref) idx++;
				if(idx > 2) break;
				switch(idx) {
					case 0:
						Dispatch.put(nativeItem, Email1Address, emailProp.getString());
						Dispatch.put(nativeItem, Email1AddressType, new Variant("SMTP"));
						break;
					case 1:
						Dispatch.put(nativeItem, Email2Address, emailProp.getString());
						Dispatch.put(nativeItem, Email2AddressType, new Variant("SMTP"));
						break;
					case 2:
						Dispatch.put(nativeItem, Email3Address, emailProp.getString());
						Dispatch.put(nativeItem, Email3AddressType, new Variant("SMTP"));
						break;
				}
			}
		}

		// URL
		if (vCard.getProperty ("URL") != null)
			Dispatch.put (nativeItem, WebPage, vCard.getProperty ("URL").getString ());

		// REV
		if (vCard.getProperty ("REV") != null) {
		}

		// NOTE
		if (vCard.getProperty ("NOTE") != null)
			Dispatch.put (nativeItem, Body, vCard.getProperty ("NOTE").getString ());

		// BDay
		if (vCard.getProperty ("BDAY") != null)
		{
			// The BDAY string is parsed in the JVM's default time zone and converted to an OLE
			// date value for Outlook.
			long birthday = DateTime.parseDate(vCard.getProperty ("BDAY").getString (), TimeZone.getDefault ());
      Dispatch.put (nativeItem, Birthday, new Variant(longToVariantTime(birthday)));
		}

		//User1-4
		if (vCard.getProperty ("X-SOLDETOR-" + User1.toUpperCase ()) != null)
			Dispatch.put (nativeItem, User1,
										vCard.getProperty ("X-SOLDETOR-" + User1.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + User2.toUpperCase ()) != null)
			Dispatch.put (nativeItem, User2,
										vCard.getProperty ("X-SOLDETOR-" + User2.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + User3.toUpperCase ()) != null)
			Dispatch.put (nativeItem, User3,
										vCard.getProperty ("X-SOLDETOR-" + User3.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + User4.toUpperCase ()) != null)
			Dispatch.put (nativeItem, User4,
										vCard.getProperty ("X-SOLDETOR-" + User4.toUpperCase ()).getString ());


		// Anniversary
		if (vCard.getProperty ("X-SOLDETOR-" + Anniversary) != null)
    {
      // Like the birthday, the anniversary is parsed in the default time zone and stored as an OLE
      // date value.
      long anniversary = DateTime.parseDate(vCard.getProperty ("X-SOLDETOR-" + Anniversary).getString (), TimeZone.getDefault ());
      Dispatch.put (nativeItem, Anniversary, new Variant(longToVariantTime(anniversary)));
    }

		// Each remaining extension property is copied back to the Outlook field it was exported
		// from.
		if (vCard.getProperty ("X-SOLDETOR-" + AssistantName) != null)
			Dispatch.put (nativeItem, AssistantName,
										vCard.getProperty ("X-SOLDETOR-" + AssistantName.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + AssistantTelephoneNumber) != null)
			Dispatch.put (nativeItem, AssistantTelephoneNumber,
										vCard.getProperty ("X-SOLDETOR-" + AssistantTelephoneNumber.toUpperCase ()).getString ());

		if (vCard.getProperty ("X-SOLDETOR-" + Children) != null)
			Dispatch.put (nativeItem, Children,
										vCard.getProperty ("X-SOLDETOR-" + Children.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + Gender) != null)
      Dispatch.put (nativeItem, Gender,
                    vCard.getProperty ("X-SOLDETOR-" +
                                       Gender.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + Hobby) != null)
			Dispatch.put (nativeItem, Hobby, vCard.getProperty ("X-SOLDETOR-" + Hobby.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + Language) != null)
			Dispatch.put (nativeItem, Language,
										vCard.getProperty ("X-SOLDETOR-" + Language.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + ManagerName) != null)
			Dispatch.put (nativeItem, ManagerName,
										vCard.getProperty ("X-SOLDETOR-" + ManagerName.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + Mileage) != null)
			Dispatch.put (nativeItem, Mileage, vCard.getProperty ("X-SOLDETOR-" + Mileage.toUpperCase ()).getString ());
		if (vCard.getProperty ("X-SOLDETOR-" + Spouse) != null)
			Dispatch.put (nativeItem, Spouse, vCard.getProperty ("X-SOLDETOR-" + Spouse.toUpperCase ()).getString ());

		// Always returns true. Write failures inside Dispatch.put are not caught here.
		return true;
	}

	private VCard createVCard (String version)
	{
		// The version string is passed to the builder. A PIMException is swallowed and results in
		// null, which getBytes checks for.
		VCard vCard = null;
		try { vCard = vCardBuilder.newVCard (version); }
		catch (PIMException pe) { }
		return vCard;
	}
}
