/*
 * Ties the contacts folder to contact items and builds the search for an existing contact matching
 * a given element. The query parses the element's bytes as a vCard. It turns the name, the mobile,
 * home and work numbers, and the email into [Field]="value" criteria, each added only when the
 * property exists and is non-empty. A vCard that fails to parse raises DataFolderException before
 * any criteria are built.
 */
package com.calmezo.io.datastore.impl.poom;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Connection implementation for the Contacts dataset.
 */
class ContactsFolderConnection extends AbstractFolderConnection implements DataFolderConnection {

  public ContactsFolderConnection(DataFolder dataFolder, String remoteDataStoreURI) {
    super(dataFolder, remoteDataStoreURI);
  }

  public DataElement createDataElementImpl(Object nativeItem)
                                      throws IOException {
    // Every element of this folder is wrapped as a ContactItem.
    return new ContactItem(this, nativeItem);
  }

  public int getItemType() {
    return PocketOutlook.OlItemType.olContactItem;
  }

  public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
    // Rejects DataSetQuery itself or its supertypes.
    if (queryClass.isAssignableFrom(DataSetQuery.class)) {
      throw new IllegalArgumentException("Not a DataSetQuery class");
    }
    // Only FindDataElementQuery itself gets a query; every other class, subclasses included, is
    // refused as unsupported.
    if (queryClass == FindDataElementQuery.class) {
      return new ContactsFindDataElementQuery(this, this);
    }
    throw new OperationNotSupportedException("Unsupported query class: " + queryClass.getName());
  }
  
  /**
   * Doubles each double quote, so a value a"b becomes a""b inside the quoted criterion; callers
   * only pass non-null values.
   */
  private static String escapeQuotes(String value) {
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"') {
        sb.append('"');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private static class ContactsFindDataElementQuery extends PocketOutlookFindDataElementQuery {

    private final ContactsFolderConnection connection;
    
    public ContactsFindDataElementQuery(ContactsFolderConnection connection, AbstractFolderConnection dataFolderConnection) {
      super(dataFolderConnection);
      this.connection = connection;
    }

    protected List getSearchCriteria() throws IOException {

      DataElement dataElement = getDataElement();
      
      // A null charset means the parser is called without an encoding argument.
      String encoding = dataElement.getContentType().getCharset();
      String type     = dataElement.getContentType().getName();
      VCard vCard = null;
      try {
        if (encoding == null) {
          vCard = VCardBuilderFactory.getInstance().parse(dataElement.getInputStream(), type);
        } else {
          vCard = VCardBuilderFactory.getInstance().parse(dataElement.getInputStream(), encoding, type);
        }
      } catch (PIMException pimE) {
        throw new DataFolderException("Failed to parse VCard", pimE);
      }
      
      List searchCriteria = new ArrayList();
      
      Property nProp = vCard.getProperty("N");
      if (nProp != null) {
        // Field 0 of N is taken as the last name and field 1 as the first name; empty fields
        // become null and add no criterion.
        String lastName = "".equals(nProp.getField(0)) ? null : nProp.getField(0);
        String firstName = "".equals(nProp.getField(1)) ? null : nProp.getField(1);
        if (lastName != null && lastName.length() > 0) {
          searchCriteria.add("[LastName]=\"" + escapeQuotes(lastName) + "\"");
        }
        if (firstName != null && firstName.length() > 0) {
          searchCriteria.add("[FirstName]=\"" + escapeQuotes(firstName) + "\"");
        }
      }

      // The TEL property is looked up by type: CELL maps to the mobile number, and HOME and WORK
      // below map to the home and business numbers.
      Property prop = vCard.getProperty("TEL", "CELL");
      if (prop != null) {
        String mobile = prop.getString();
        if (mobile != null && mobile.length() > 0) {
          searchCriteria.add("[MobileTelephoneNumber]=\"" + escapeQuotes(mobile) + "\"");
        }
      }
      
      prop = vCard.getProperty("TEL", "HOME");
      if (prop != null) {
        String homephone = prop.getString();
        if (homephone != null && homephone.length() > 0) {
          searchCriteria.add("[HomeTelephoneNumber]=\"" + escapeQuotes(homephone) + "\"");
        }
      }
      
      prop = vCard.getProperty("TEL", "WORK");
      if (prop != null) {
        String workphone = prop.getString();
        if (workphone != null && workphone.length() > 0) {
          searchCriteria.add("[BusinessTelephoneNumber]=\"" + escapeQuotes(workphone) + "\"");
        }
      }
      
      // The EMAIL property returned by getProperty goes into Email1Address.
      prop = vCard.getProperty("EMAIL");
      if (prop != null) {
        String email = prop.getString();
        if (email != null && email.length() > 0) {
          searchCriteria.add("[Email1Address]=\"" + escapeQuotes(email) + "\"");          
        }
      }
      // An empty list results when none of the properties are present.
      return searchCriteria;
    }
    
  }

}
