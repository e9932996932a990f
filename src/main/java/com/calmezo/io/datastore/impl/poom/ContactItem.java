/*
 * Converts a contact item reached through COM Dispatch calls to and from vCard text, in vCard 2.1
 * or 3.0 form. getBytes reads named properties off the native item and builds a VCard through the
 * shared VCardBuilder. parse hands incoming bytes to the builder and writes the parsed properties
 * back onto the native item, creating one through the folder's application when none is held. Each
 * direction goes through one common mapper, and the 3.0 paths add comma-separated categories on
 * top. The version is chosen differently per direction: parse follows the folder's content type,
 * getBytes follows defaultContentType.
 */
package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
import com.soldetor.pim.impl.DateTime;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

class ContactItem extends AbstractItem
	{
	/**
	 * Names of properties on the native contact item, passed as-is to Dispatch.get and
	 * Dispatch.put. Anniversary, AssistantName, AssistantTelephoneNumber, Children and Spouse are
	 * also upper-cased to build the X- extension property names in the vCard.
	 */
	public static final String Anniversary = "Anniversary";
	public static final String Birthday = "Birthday";

	public static final String BusinessFaxNumber = "BusinessFaxNumber";
	public static final String CompanyName = "CompanyName";
	public static final String Department = "Department";
	public static final String Email1Address = "Email1Address";
	public static final String MobileTelephoneNumber = "MobileTelephoneNumber";
	public static final String OfficeLocation = "OfficeLocation";
	public static final String PagerNumber = "PagerNumber";
	public static final String BusinessTelephoneNumber = "BusinessTelephoneNumber";
	public static final String JobTitle = "JobTitle";
	public static final String HomeTelephoneNumber = "HomeTelephoneNumber";
	public static final String Email2Address = "Email2Address";
	public static final String Spouse = "Spouse";
	public static final String Email3Address = "Email3Address";
	public static final String Home2TelephoneNumber = "Home2TelephoneNumber";
	public static final String HomeFaxNumber = "HomeFaxNumber";
	public static final String CarTelephoneNumber = "CarTelephoneNumber";
	public static final String AssistantName = "AssistantName";
	public static final String AssistantTelephoneNumber = "AssistantTelephoneNumber";
	public static final String Children = "Children";

	public static final String Categories = "Categories";

	public static final String WebPage = "WebPage";
	public static final String Business2TelephoneNumber = "Business2TelephoneNumber";
	public static final String RadioTelephoneNumber = "RadioTelephoneNumber";

	public static final String FileAs = "FileAs";
	public static final String YomiCompanyName = "YomiCompanyName";
	public static final String YomiFirstName = "YomiFirstName";
	public static final String YomiLastName = "YomiLastName";

	/**
	 * Title and Suffix are the name prefix and suffix (vCard N fields 3 and 4). The job title is
	 * JobTitle, which maps to the vCard TITLE property.
	 */
	public static final String Title = "Title";
	public static final String FirstName = "FirstName";
	public static final String MiddleName = "MiddleName";
	public static final String LastName = "LastName";
	public static final String Suffix = "Suffix";

	/**
	 * Home, Business and Other address parts map to ADR fields 2 to 6 (street, city, state, postal
	 * code, country). Other addresses are written out with TYPE=POSTAL.
	 */
	public static final String HomeAddressStreet = "HomeAddressStreet";
	public static final String HomeAddressCity = "HomeAddressCity";
	public static final String HomeAddressState = "HomeAddressState";
	public static final String HomeAddressPostalCode = "HomeAddressPostalCode";
	public static final String HomeAddressCountry = "HomeAddressCountry";

	public static final String OtherAddressStreet = "OtherAddressStreet";
	public static final String OtherAddressCity = "OtherAddressCity";
	public static final String OtherAddressState = "OtherAddressState";
	public static final String OtherAddressPostalCode = "OtherAddressPostalCode";
	public static final String OtherAddressCountry = "OtherAddressCountry";

	public static final String BusinessAddressStreet = "BusinessAddressStreet";
	public static final String BusinessAddressCity = "BusinessAddressCity";
	public static final String BusinessAddressState = "BusinessAddressState";
	public static final String BusinessAddressPostalCode = "BusinessAddressPostalCode";
	public static final String BusinessAddressCountry = "BusinessAddressCountry";

	public static final String Body = "Body";
	public static final String BodyInk = "BodyInk";


	/**
	 * Shared by createVCard and both parse paths. It stays null if the factory throws in the
	 * constructor.
	 */
	private VCardBuilder vCardBuilder;

	public ContactItem(AbstractFolderConnection dataFolderConnection, Object nativeItem)
			throws IOException
		{
		super(dataFolderConnection, nativeItem);
		// Assigned after super returns. mapItemToVCard prepends it to the native item's id to form
		// the vCard UID.
		UID_PREFIX = "SOLDETOR:OUTLOOK:CONTACT:";

		Vector supportedTypes = new Vector();
		supportedTypes.addElement(new ContentType("text/x-vCard", "2.1"));
		supportedTypes.addElement(new ContentType("text/vcard", "3.0"));

		// Decides the format getBytes produces; it does not affect parse, which follows the
		// folder's content type instead.
		this.defaultContentType = new ContentType("text/x-vCard", "2.1");
		try
			{
			// If the factory throws a PIMException, the stack trace is printed and construction
			// still completes.
			vCardBuilder = VCardBuilderFactory.getInstance();
			}
		catch (PIMException pe)
			{
			pe.printStackTrace();
			}
		}

	/**
	 * Returns the boolean from the chosen mapper: false when the builder throws PIMException or
	 * IOException while parsing, true otherwise. Any other runtime exception from the COM calls
	 * propagates.
	 */
	public boolean parse(byte[] data) throws DataFolderException
		{
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		// The branch follows the content type of the folder, not this item's defaultContentType.
		// So an item can be read as 3.0 and written back as 2.1.
		if ("text/vcard".equals(outlookFolder.getContentType().getName()))
			{
			// vCard 3.0
			return mapVCard30ToItem(inStream);
			}
		else
			{
			// vCard 2.1
			return mapVCard21ToItem(inStream);
			}
		}

	/**
	 * Returns an empty array when no native item is held. Otherwise it builds a fresh VCard, fills
	 * it from the item, and encodes its text with String.getBytes, which uses the platform default
	 * charset.
	 */
	public byte[] getBytes() throws DataFolderException, IOException
		{
		if (nativeItem == null)
			return AbstractDataElement.EMPTY_BYTE_ARRAY;
		VCard vCard = null;
		if ("text/vcard".equals(defaultContentType.getName()))
			{
			vCard = createVCard("text/vcard");
			mapItemToVCard30(nativeItem, vCard);
			}
		else
			{
			vCard = createVCard("text/x-vCard");
			mapItemToVCard21(nativeItem, vCard);
			}
		if (vCard == null)
			return AbstractDataElement.EMPTY_BYTE_ARRAY;

		return vCard.getString().getBytes();
		}

	/**
	 * vCard 2.1 output carries only the common mapping. Categories are emitted only on the 3.0
	 * path below.
	 */
	private void mapItemToVCard21(Dispatch item, VCard vCard)
		{
		mapItemToVCard(item, vCard);
		}

	private void mapItemToVCard30(Dispatch item, VCard vCard)
		{
		mapItemToVCard(item, vCard);

		// Only a non-null, non-empty Categories value produces a CATEGORIES property.
		Variant categoriesVariant = Dispatch.get(item, Categories);
		if (
				!(categoriesVariant.isNull()) &&
						(categoriesVariant.toString().length() > 0)
				)
			{
			Property categoriesProp = vCard.createProperty("CATEGORIES");
			String categories = categoriesVariant.toString();
			// StringTokenizer skips empty tokens, so consecutive commas collapse. For example,
			// "Work , ,Family" becomes "Work,Family": each token is trimmed and a comma goes
			// between tokens but not after the last.
			StringTokenizer st = new StringTokenizer(categories, ",");
			StringBuffer sb = new StringBuffer(categories.length());
			while (st.hasMoreTokens())
				{
				String token = st.nextToken();
				sb.append(token.trim());
				if (st.hasMoreTokens())
					sb.append(',');
				}
			categoriesProp.setString(sb.toString());
			vCard.addProperty(categoriesProp);
			}
		}

	/**
	 * Reads each known contact property with Dispatch.get and adds the matching vCard property.
	 * Empty or null values are skipped, except that N is always emitted. The order of addProperty
	 * calls is the order of the properties in the output card.
	 */
	private void mapItemToVCard(Dispatch item, VCard vCard)
		{
		// Get the full name
		Variant fileAsVariant = Dispatch.get(item, FileAs);
		// Only null is tested here, so an empty FileAs still yields an empty FN.
		if (!(fileAsVariant.isNull()))
			{
			vCard.setProperty(vCard.createProperty("FN", fileAsVariant.toString()));
			}

		// Get the individual name elements

		String nameLast = "";
		String nameFirst = "";
		String nameAddtl = "";
		String namePrefix = "";
		String nameSuffix = "";

		Property address = null;
		boolean addAddress = false;

		Variant lastNameVariant = Dispatch.get(item, LastName);
		if (!(lastNameVariant.isNull()))
			nameLast = lastNameVariant.toString();

		Variant firstNameVariant = Dispatch.get(item, FirstName);
		if (!(firstNameVariant.isNull()))
			nameFirst = firstNameVariant.toString();

		Variant middleNameVariant = Dispatch.get(item, MiddleName);
		if (!(middleNameVariant.isNull()))
			nameAddtl = middleNameVariant.toString();

		Variant titleVariant = Dispatch.get(item, Title);
		if (!(titleVariant.isNull()))
			namePrefix = titleVariant.toString();

		Variant suffixVariant = Dispatch.get(item, Suffix);
		if (!(suffixVariant.isNull()))
			nameSuffix = suffixVariant.toString();

		// Set the name
		vCard.setProperty(
				vCard.createProperty(
						"N",
						new StringBuffer().append(nameLast).append(";").append(nameFirst).append(";").append(nameAddtl).append(";").append(namePrefix).append(";").append(nameSuffix).toString()
				)
		);

		// Home address

		addAddress = false;
		// Each address block starts a fresh ADR property and adds it only if at least one of its
		// five parts is non-empty. An item with only HomeAddressCity set yields one HOME ADR whose
		// other fields are untouched apart from fields 0 and 1.
		address = vCard.createProperty("ADR");
		Variant homeAddressStreetVariant = Dispatch.get(item, HomeAddressStreet);
		if (
				!(homeAddressStreetVariant.isNull()) &&
						(homeAddressStreetVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(2, homeAddressStreetVariant.toString());
			}
		Variant homeAddressCityVariant = Dispatch.get(item, HomeAddressCity);
		if (
				!(homeAddressCityVariant.isNull()) &&
						(homeAddressCityVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(3, homeAddressCityVariant.toString());
			}
		Variant homeAddressStateVariant = Dispatch.get(item, HomeAddressState);
		if (
				!(homeAddressStateVariant.isNull()) &&
						(homeAddressStateVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(4, homeAddressStateVariant.toString());
			}
		Variant homeAddressPostalCodeVariant = Dispatch.get(item, HomeAddressPostalCode);
		if (
				!(homeAddressPostalCodeVariant.isNull()) &&
						(homeAddressPostalCodeVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(5, homeAddressPostalCodeVariant.toString());
			}
		Variant homeAddressCountryVariant = Dispatch.get(item, HomeAddressCountry);
		if (
				!(homeAddressCountryVariant.isNull()) &&
						(homeAddressCountryVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(6, homeAddressCountryVariant.toString());
			}
		if (addAddress)
			{
			// Fields 0 and 1 (post office box and extended address) have no source property and
			// are set to empty strings so the earlier fields exist before the street.
			address.setField(0, "");
			address.setField(1, "");
			address.setParameter("TYPE", "HOME");

			vCard.addProperty(address);
			addAddress = false;
			}

		addAddress = false;
		// A new property is required here. Reusing the home ADR object would overwrite the home
		// values already added to the card.
		address = vCard.createProperty("ADR");

		Variant businessAddressStreetVariant = Dispatch.get(item, BusinessAddressStreet);
		if (
				!(businessAddressStreetVariant.isNull()) &&
						(businessAddressStreetVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(2, businessAddressStreetVariant.toString());
			}
		Variant businessAddressCityVariant = Dispatch.get(item, BusinessAddressCity);
		if (
				!(businessAddressCityVariant.isNull()) &&
						(businessAddressCityVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(3, businessAddressCityVariant.toString());
			}
		Variant businessAddressStateVariant = Dispatch.get(item, BusinessAddressState);
		if (
				!(businessAddressStateVariant.isNull()) &&
						(businessAddressStateVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(4, businessAddressStateVariant.toString());
			}
		Variant businessAddressPostalCodeVariant = Dispatch.get(item, BusinessAddressPostalCode);
		if (
				!(businessAddressPostalCodeVariant.isNull()) &&
						(businessAddressPostalCodeVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(5, businessAddressPostalCodeVariant.toString());
			}
		Variant businessAddressCountryVariant = Dispatch.get(item, BusinessAddressCountry);
		if (
				!(businessAddressCountryVariant.isNull()) &&
						(businessAddressCountryVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(6, businessAddressCountryVariant.toString());
			}
		if (addAddress)
			{
			address.setField(0, "");
			address.setField(1, "");
			address.setParameter("TYPE", "WORK");
			vCard.addProperty(address);
			addAddress = false;
			}

		address = vCard.createProperty("ADR");
		Variant otherAddressStreetVariant = Dispatch.get(item, OtherAddressStreet);
		if (
				!(otherAddressStreetVariant.isNull()) &&
						(otherAddressStreetVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(2, otherAddressStreetVariant.toString());
			}
		Variant otherAddressCityVariant = Dispatch.get(item, OtherAddressCity);
		if (
				!(otherAddressCityVariant.isNull()) &&
						(otherAddressCityVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(3, otherAddressCityVariant.toString());
			}
		Variant otherAddressStateVariant = Dispatch.get(item, OtherAddressState);
		if (
				!(otherAddressStateVariant.isNull()) &&
						(otherAddressStateVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(4, otherAddressStateVariant.toString());
			}
		Variant otherAddressPostalCodeVariant = Dispatch.get(item, OtherAddressPostalCode);
		if (
				!(otherAddressPostalCodeVariant.isNull()) &&
						(otherAddressPostalCodeVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(5, otherAddressPostalCodeVariant.toString());
			}
		Variant otherAddressCountryVariant = Dispatch.get(item, OtherAddressCountry);
		if (
				!(otherAddressCountryVariant.isNull()) &&
						(otherAddressCountryVariant.toString().length() > 0)
				)
			{
			addAddress = true;
			address.setField(6, otherAddressCountryVariant.toString());
			}
		if (addAddress)
			{
			address.setField(0, "");
			address.setField(1, "");
			// Other addresses are labelled POSTAL. mapVCardToItem never reads POSTAL back; it
			// fills the Other address only from a second HOME address.
			address.setParameter("TYPE", "POSTAL");
			vCard.addProperty(address);
			addAddress = false;
			}

		// E-mail addresses; the first one is the preferred one
		Variant email1AddressVariant = Dispatch.get(item, Email1Address);
		if (
				!(email1AddressVariant.isNull()) &&
						(email1AddressVariant.toString().length() > 0)
				)
			{
			Property email = vCard.createProperty("EMAIL");
			email.setString(email1AddressVariant.toString());
			// Email1Address is marked preferred, and mapVCardToItem sends a preferred EMAIL back
			// to Email1Address.
			email.setPreferred(true);
			vCard.addProperty(email);
			}

		Variant email2AddressVariant = Dispatch.get(item, Email2Address);
		if (
				!(email2AddressVariant.isNull()) &&
						(email2AddressVariant.toString().length() > 0)
				)
			{
			Property email = vCard.createProperty("EMAIL");
			email.setString(email2AddressVariant.toString());
			email.setPreferred(false);
			vCard.addProperty(email);
			}

		Variant email3AddressVariant = Dispatch.get(item, Email3Address);
		if (
				!(email3AddressVariant.isNull()) &&
						(email3AddressVariant.toString().length() > 0)
				)
			{
			Property email = vCard.createProperty("EMAIL");
			email.setString(email3AddressVariant.toString());
			email.setPreferred(false);
			vCard.addProperty(email);
			}

		// Both business numbers get TYPE=WORK. On import the first WORK number fills
		// BusinessTelephoneNumber and the second fills Business2TelephoneNumber, so their order in
		// the card matters.
		addStringProperty(item, BusinessTelephoneNumber, vCard, "TEL", "TYPE", "WORK");

		addStringProperty(item, Business2TelephoneNumber, vCard, "TEL", "TYPE", "WORK");

		Variant businessFaxNumberVariant = Dispatch.get(item, BusinessFaxNumber);
		if (
				!(businessFaxNumberVariant.isNull()) &&
						(businessFaxNumberVariant.toString().length() > 0)
				)
			{
			Property tel = vCard.createProperty("TEL");
			tel.setString(businessFaxNumberVariant.toString());
			// setParameter followed by addParameter gives the property two TYPE values, FAX and
			// WORK. Import relies on both to route the number to BusinessFaxNumber.
			tel.setParameter("TYPE", "FAX");
			tel.addParameter("TYPE", "WORK");
			vCard.addProperty(tel);
			}
		addStringProperty(item, HomeTelephoneNumber, vCard, "TEL", "TYPE", "HOME");
		addStringProperty(item, Home2TelephoneNumber, vCard, "TEL", "TYPE", "HOME");
		Variant homeFaxNumberVariant = Dispatch.get(item, HomeFaxNumber);
		if (
				!(homeFaxNumberVariant.isNull()) &&
						(homeFaxNumberVariant.toString().length() > 0)
				)
			{
			Property tel = vCard.createProperty("TEL");
			tel.setString(homeFaxNumberVariant.toString());
			// Two TYPE values, FAX and HOME, as import checks FAX before HOME to choose
			// HomeFaxNumber.
			tel.setParameter("TYPE", "FAX");
			tel.addParameter("TYPE", "HOME");
			tel.toString();
			vCard.addProperty(tel);
			}

		addStringProperty(item, PagerNumber, vCard, "TEL", "TYPE", "PAGER");

		addStringProperty(item, CarTelephoneNumber, vCard, "TEL", "TYPE", "CAR");

		addStringProperty(item, MobileTelephoneNumber, vCard, "TEL", "TYPE", "CELL");

		// ORG is added only when a company name exists. The department then goes into field 1
		// whenever it is non-null, even if it is empty.
		Variant companyNameVariant = Dispatch.get(item, CompanyName);
		if (
				!(companyNameVariant.isNull()) &&
						(companyNameVariant.toString().length() > 0)
				)
			{
			Property org = vCard.createProperty("ORG");
			org.setField(0, companyNameVariant.toString());
			Variant departmentVariant = Dispatch.get(item, Department);
			if (!(departmentVariant.isNull()))
				{
				org.setField(1, departmentVariant.toString());
				}
			vCard.addProperty(org);
			}

		addStringProperty(item, JobTitle, vCard, "TITLE");

		addStringProperty(item, WebPage, vCard, "URL");

		// Birthday and Anniversary are OLE date doubles from Variant.toDate. They pass through the
		// inherited isValidDate and variantTimeToLong helpers before DateTime.toDate formats them.
		Variant birthdayVariant = Dispatch.get(item, Birthday);
		if (
				!(birthdayVariant.isNull()) &&
						(isValidDate(birthdayVariant.toDate()))
				)
			{
			Property bdayProp = vCard.createProperty("BDAY");
			double birthday = birthdayVariant.toDate();
			bdayProp.setString(DateTime.toDate(variantTimeToLong(birthday)));
			// setProperty rather than addProperty, as used for FN and N.
			vCard.setProperty(bdayProp);
			}

		Variant anniversaryVariant = Dispatch.get(item, Anniversary);
		if (
				!(anniversaryVariant.isNull()) &&
						(isValidDate(anniversaryVariant.toDate()))
				)
			{
			// The property name is the extension prefix plus "ANNIVERSARY", and VALUE=DATE marks
			// it as a date-only value.
			Property xprop = vCard.createProperty(
					new StringBuffer().append("X-SOLDETOR-").append(Anniversary.toUpperCase()).toString()
			);
			double dtAnniversary = anniversaryVariant.toDate();
			xprop.setString(DateTime.toDate(variantTimeToLong(dtAnniversary)));
			xprop.setParameter("VALUE", "DATE");
			vCard.addProperty(xprop);
			}

		addStringProperty(item, Body, vCard, "NOTE");

		// The UID combines UID_PREFIX with the inherited getId result for the item, so each native
		// item yields its own UID under this prefix.
		Property uidProp = vCard.createProperty("UID");
		String uid = new StringBuffer().append(UID_PREFIX).append(getId(item)).toString();
		uidProp.setString(uid);
		vCard.addProperty(uidProp);

		// Assistant name and spouse carry ENCODING=QUOTED-PRINTABLE as a parameter. Assistant
		// phone and children are added with no parameter.
		addStringProperty(
				item,
				AssistantName,
				vCard,
				new StringBuffer().append("X-SOLDETOR-").append(AssistantName.toUpperCase()).toString(),
				"ENCODING",
				"QUOTED-PRINTABLE"
		);

		addStringProperty(
				item,
				Spouse,
				vCard,
				new StringBuffer().append("X-SOLDETOR-").append(Spouse.toUpperCase()).toString(),
				"ENCODING",
				"QUOTED-PRINTABLE"
		);

		addStringProperty(
				item,
				AssistantTelephoneNumber,
				vCard,
				new StringBuffer().append("X-SOLDETOR-").append(AssistantTelephoneNumber.toUpperCase()).toString()
		);

		addStringProperty(
				item,
				Children,
				vCard,
				new StringBuffer().append("X-SOLDETOR-").append(Children.toUpperCase()).toString()
		);
		}

	/**
	 * Convenience overload that adds the property with no parameter.
	 */
	private void addStringProperty(Dispatch item, String itemFieldName, VCard vCard, String propertyName)
		{
		addStringProperty(item, itemFieldName, vCard, propertyName, null, null);
		}

	/**
	 * Adds one vCard property from one item property only when the value is non-null and
	 * non-empty. A parameter is attached only when parameterType is non-null, so a null type with
	 * a non-null value adds none.
	 */
	private void addStringProperty(Dispatch item, String itemFieldName, VCard vCard, String propertyName, String parameterType, String parameterValue)
		{
		Variant itemFieldValue = Dispatch.get(item, itemFieldName);
		if (
				!(itemFieldValue.isNull()) &&
						(itemFieldValue.toString().length() > 0)
				)
			{
			Property prop = vCard.createProperty(propertyName);
			prop.setString(itemFieldValue.toString());
			if (parameterType != null)
				{
				prop.setParameter(parameterType, parameterValue);
				}
			vCard.addProperty(prop);
			}
		}

	/**
	 * Parses as vCard 2.1. If no native item is held yet, it creates one with CreateItem on the
	 * folder's application, passing the folder type, before mapping. mapVCardToItem's result is
	 * ignored; true means only that parsing did not throw.
	 */
	protected boolean mapVCard21ToItem(InputStream inStream)
		{
		try
			{
			VCard vCard = vCardBuilder.parse(inStream, "text/x-vCard");
			if (nativeItem == null)
				{
				// The new item replaces nativeItem on this object, so later getBytes calls read
				// from it.
				nativeItem = Dispatch.call(
						outlookFolder.getApplication(),
						"CreateItem",
						new Variant(outlookFolder.getFolderType())
				).toDispatch();
				}
			mapVCardToItem(vCard, nativeItem);
			}
		catch (PIMException pe)
			{
			return false;
			}
		catch (java.io.IOException ioe)
			{
			return false;
			}
		return true;
		}

	/**
	 * Same flow as the 2.1 path, then CATEGORIES is copied separately, since only 3.0 cards carry
	 * it in this mapping.
	 */
	protected boolean mapVCard30ToItem(InputStream inStream)
		{
		try
			{
			VCard vCard = vCardBuilder.parse(inStream, "text/vcard");
			if (nativeItem == null)
				{
				nativeItem = Dispatch.call(
						outlookFolder.getApplication(),
						"CreateItem",
						new Variant(outlookFolder.getFolderType())
				).toDispatch();
				}
			mapVCardToItem(vCard, nativeItem);
			if (vCard.getProperty("CATEGORIES") != null)
				{
				String categories = vCard.getProperty("CATEGORIES").getString();
				StringTokenizer st = new StringTokenizer(categories, ",");
				// Capacity is the text length plus the token count. Trimming only shrinks tokens
				// and one comma is added between tokens, so the output fits.
				StringBuffer sb = new StringBuffer(categories.length() + st.countTokens());
				while (st.hasMoreTokens())
					{
					sb.append(st.nextToken().trim());
					if (st.hasMoreTokens())
						{
						sb.append(',');
						}
					}
				// Trimmed tokens are rejoined with bare commas. For example, "A, B ,C" becomes
				// "A,B,C" in the item's Categories.
				Dispatch.put(nativeItem, Categories, new Variant(sb.toString()));
				}
			}
		catch (PIMException pe)
			{
			return false;
			}
		catch (java.io.IOException ioe)
			{
			return false;
			}
		return true;

		}

	/**
	 * Writes every recognised vCard property onto the native item with Dispatch.put. Properties
	 * missing from the card leave the matching item properties unchanged. It removes preferred
	 * EMAIL properties from the passed VCard, so the card is changed by this call.
	 */
	protected boolean mapVCardToItem(VCard vCard, Object nativeItem)
		{
		if (vCard.getProperty("FN") != null)
			{
			Dispatch.put(nativeItem, FileAs, new Variant(vCard.getProperty("FN").getString()));
			}

		if (vCard.getProperty("N") != null)
			{
			Property name = vCard.getProperty("N");
			// If getField throws IndexOutOfBoundsException, parts already written stay on the item
			// and the later parts are skipped. An N with two fields sets LastName and FirstName
			// only.
			try
				{
				if (name.getField(0) != null)
					{
					Dispatch.put(nativeItem, LastName, new Variant(name.getField(0)));
					}
				if (name.getField(1) != null)
					{
					Dispatch.put(nativeItem, FirstName, new Variant(name.getField(1)));
					}
				if (name.getField(2) != null)
					{
					Dispatch.put(nativeItem, MiddleName, new Variant(name.getField(2)));
					}
				if (name.getField(3) != null)
					{
					Dispatch.put(nativeItem, Title, new Variant(name.getField(3)));
					}
				if (name.getField(4) != null)
					{
					Dispatch.put(nativeItem, Suffix, new Variant(name.getField(4)));
					}
				}
			catch (IndexOutOfBoundsException iobe)
				{
				}
			}

		if (vCard.getProperty("TITLE") != null)
			{
			Dispatch.put(nativeItem, JobTitle, new Variant(vCard.getProperty("TITLE").getString()));
			}

		// Company Name and Department
		if (vCard.getProperty("ORG") != null)
			{
			// ORG text is split on ';': the first token becomes the company and the second the
			// department. Further tokens are ignored.
			StringTokenizer orgTokenizer =
					new StringTokenizer(vCard.getProperty("ORG").getString(), ";");
			if (orgTokenizer.hasMoreTokens())
				{
				String companyName = orgTokenizer.nextToken();
				Dispatch.put(nativeItem, CompanyName, companyName);
				}
			if (orgTokenizer.hasMoreTokens())
				{
				String department = orgTokenizer.nextToken();
				Dispatch.put(nativeItem, Department, department);
				}
			}

		// Each TEL goes to one slot by the first matching TYPE in this order: CELL, CAR, PAGER,
		// FAX, HOME, WORK. A number tagged both WORK and CELL ends up in MobileTelephoneNumber,
		// and a FAX with neither WORK nor HOME is dropped.
		Property[] telPropList = vCard.getProperties("TEL");
		if (telPropList.length > 0)
			{
			// These count plain HOME and WORK numbers only; faxes don't increment them. For
			// example, TEL;HOME a, TEL;HOME;FAX b, TEL;HOME c gives HomeTelephoneNumber a,
			// HomeFaxNumber b, Home2TelephoneNumber c.
			int home = 0;
			int work = 0;
			int tCnt = telPropList.length;
			for (int idx = 0; idx < tCnt; idx++)
				{
				Property telProp = telPropList[idx];
				if (telProp.containsParameter("TYPE", "CELL"))
					{
					Dispatch.put(nativeItem, MobileTelephoneNumber, telProp.getString());
					}
				else
					if (telProp.containsParameter("TYPE", "CAR"))
						{
						Dispatch.put(nativeItem, CarTelephoneNumber, telProp.getString());
						}
					else
						if (telProp.containsParameter("TYPE", "PAGER"))
							{
							Dispatch.put(nativeItem, PagerNumber, telProp.getString());
							}
						else
							if (telProp.containsParameter("TYPE", "FAX"))
								{
								if (telProp.containsParameter("TYPE", "WORK"))
									{
									Dispatch.put(nativeItem, BusinessFaxNumber, telProp.getString());
									}
								else
									if (telProp.containsParameter("TYPE", "HOME"))
										{
										Dispatch.put(nativeItem, HomeFaxNumber, telProp.getString());
										}
								}
							else
								if (telProp.containsParameter("TYPE", "HOME"))
									{
									if (home == 0)
										{
										Dispatch.put(nativeItem, HomeTelephoneNumber, telProp.getString());
										}
									else
										if (home == 1)
											{
											Dispatch.put(nativeItem, Home2TelephoneNumber, telProp.getString());
											}
									//ignore other home numbers
									home++;
									}
								else
									if (telProp.containsParameter("TYPE", "WORK"))
										{
										if (work == 0)
											{
											Dispatch.put(nativeItem, BusinessTelephoneNumber, telProp.getString());
											}
										else
											if (work == 1)
												{
												Dispatch.put(nativeItem, Business2TelephoneNumber, telProp.getString());
												}
										//ignore other work numbers
										work++;
										}
				}
			}

		if (vCard.getProperty("ADR", "HOME") != null)
			{
			Property[] adrProps = vCard.getProperties("ADR", "HOME");
			Property adrProp = null;
			Property other = null;
			// With one HOME address, it fills the Home fields and other stays null. With several,
			// the preferred one becomes the Home address and another becomes the Other address.
			adrProp = adrProps[0];
			if (adrProps.length > 1)
				{
				other = adrProp;
				for (int i = 0; i < adrProps.length; i++)
					{
					Property prop = adrProps[i];
					if (prop.isPreferred())
						{
						adrProp = prop;
						// Need to set other to the other property
						// if the first property is the preferred property
						if (i == 0)
							{
							// When element 0 is the preferred one, element 1 becomes the secondary
							// address.
							other = adrProps[1];
							}
						}
					}
				// If the primary property was not explicitly set
				// use the property that is not the secondary property (1st element)
				if (adrProp.equals(other))
					{
					other = adrProps[1];
					}
				}

			Dispatch.put(nativeItem, HomeAddressStreet, adrProp.getField(2));
			Dispatch.put(nativeItem, HomeAddressCity, adrProp.getField(3));
			Dispatch.put(nativeItem, HomeAddressState, adrProp.getField(4));
			Dispatch.put(nativeItem, HomeAddressPostalCode, adrProp.getField(5));
			Dispatch.put(nativeItem, HomeAddressCountry, adrProp.getField(6));
			// Get the secondary address property
			if (other != null)
				{
				Dispatch.put(nativeItem, OtherAddressStreet, other.getField(2));
				Dispatch.put(nativeItem, OtherAddressCity, other.getField(3));
				Dispatch.put(nativeItem, OtherAddressState, other.getField(4));
				Dispatch.put(nativeItem, OtherAddressPostalCode, other.getField(5));
				Dispatch.put(nativeItem, OtherAddressCountry, other.getField(6));
				}
			}

		// Only the first WORK address is read. Additional WORK addresses are ignored.
		if (vCard.getProperty("ADR", "WORK") != null)
			{
			Property addrProp = vCard.getProperty("ADR", "WORK");
			Dispatch.put(nativeItem, BusinessAddressStreet, addrProp.getField(2));
			Dispatch.put(nativeItem, BusinessAddressCity, addrProp.getField(3));
			Dispatch.put(nativeItem, BusinessAddressState, addrProp.getField(4));
			Dispatch.put(nativeItem, BusinessAddressPostalCode, addrProp.getField(5));
			Dispatch.put(nativeItem, BusinessAddressCountry, addrProp.getField(6));
			}

		Vector emailList = null;
		Property[] emails = vCard.getProperties("EMAIL");
		if ((emails != null) && (emails.length > 0))
			{
			emailList = new Vector(emails.length);
			for (int i = 0; i < emails.length; i++)
				{
				emailList.add(emails[i]);
				}
			}

		// Preferred addresses are written to Email1Address and removed from the card, so the
		// re-read below sees only the rest. With several preferred, each overwrites Email1Address
		// and the last one wins.
		if ((emailList != null) && (emailList.size() > 0))
			{
			// The preferred address goes to Email1Address
			Iterator itr = emailList.iterator();
			boolean pref = false;
			while (itr.hasNext())
				{
				Property prop = (Property) itr.next();
				if (prop.isPreferred())
					{
					pref = true;
					Dispatch.put(nativeItem, Email1Address, prop.getString());
					vCard.removeProperty(prop);
					}
				}

			int idx = 0;
			// Remaining addresses fill the free slots in card order, offset by one when a
			// preferred address took slot 0. For example, a, b(preferred), c give Email1 b, Email2
			// a, Email3 c; a, b, c, d with none preferred give a, b, c and drop d.
			List list = Arrays.asList(vCard.getProperties("EMAIL"));
			for (int i = 0; i < list.size(); i++)
				{
				Property emailProp = (Property) list.get(i);
				idx = i;
				if (pref)
					idx++;
				if (idx > 2)
					break;
				switch (idx)
					{
				case 0:
					{
					Dispatch.put(nativeItem, Email1Address, emailProp.getString());
					break;
					}
				case 1:
					{
					Dispatch.put(nativeItem, Email2Address, emailProp.getString());
					break;
					}
				case 2:
					{
					Dispatch.put(nativeItem, Email3Address, emailProp.getString());
					break;
					}
					}
				}
			}

		if (vCard.getProperty("URL") != null)
			{
			Dispatch.put(nativeItem, WebPage, vCard.getProperty("URL").getString());
			}

		if (vCard.getProperty("REV") != null)
			{
			}

		if (vCard.getProperty("NOTE") != null)
			{
			Dispatch.put(nativeItem, Body, vCard.getProperty("NOTE").getString());
			}

		if (vCard.getProperty("BDAY") != null)
			{
			// BDAY text is parsed in the JVM's default time zone and converted back to an OLE date
			// by the inherited longToVariantTime.
			long birthday = DateTime.parseDate(vCard.getProperty("BDAY").getString(), TimeZone.getDefault());
			Dispatch.put(nativeItem, Birthday, new Variant(longToVariantTime(birthday)));
			}

		if (vCard.getProperty("X-SOLDETOR-Anniversary") != null)
			{
			long anniversary = DateTime.parseDate(
					vCard.getProperty("X-SOLDETOR-Anniversary").getString(),
					TimeZone.getDefault()
			);
			Dispatch.put(nativeItem, Anniversary, new Variant(longToVariantTime(anniversary)));
			}

		if (vCard.getProperty("X-SOLDETOR-AssistantName") != null)
			{
			Dispatch.put(
					nativeItem,
					AssistantName,
					vCard.getProperty(
							new StringBuffer().append("X-SOLDETOR-").append(AssistantName.toUpperCase()).toString()
					).getString()
			);
			}

		if (vCard.getProperty("X-SOLDETOR-AssistantTelephoneNumber") != null)
			{
			Dispatch.put(
					nativeItem,
					AssistantTelephoneNumber,
					vCard.getProperty(
							new StringBuffer().append("X-SOLDETOR-").append(AssistantTelephoneNumber.toUpperCase()).toString()
					).getString()
			);
			}

		if (vCard.getProperty("X-SOLDETOR-Children") != null)
			{
			Dispatch.put(
					nativeItem,
					Children,
					vCard.getProperty(
							new StringBuffer().append("X-SOLDETOR-").append(Children.toUpperCase()).toString()
					).getString()
			);
			}

		if (vCard.getProperty("X-SOLDETOR-Spouse") != null)
			{
			Dispatch.put(
					nativeItem,
					Spouse,
					vCard.getProperty(
							new StringBuffer().append("X-SOLDETOR-").append(Spouse.toUpperCase()).toString()
					).getString()
			);
			}

		// Always returns true; the callers in this class ignore the result.
		return true;
		}

	/**
	 * Returns null when the builder throws PIMException while creating the card.
	 */
	private VCard createVCard(String version)
		{
		VCard vCard = null;
		try
			{
			vCard = vCardBuilder.newVCard(version);
			}
		catch (PIMException pe)
			{
			}

		return vCard;
		}
	}
