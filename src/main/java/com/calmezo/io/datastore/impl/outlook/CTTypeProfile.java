/*
 * Answers whether a property fits what a DevInf CTType element advertises for one content type.
 * The constructor parses the element's name once to flag vCard types. supports then checks the
 * property's name, data type, value size, allowed values and parameters against the matching
 * PropName entry. getParamNames chooses which strings count as parameter names.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.soldetor.pim.DataType;
import com.soldetor.pim.Profile;
import com.soldetor.pim.Property;
import com.calmezo.io.ContentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;
import org.syncml.ext.devinf.dom.DEVINFParamNameElement;
import org.syncml.ext.devinf.dom.DEVINFPropNameElement;

/**
 * A Profile backed by a DevInf CTType element.
 */
public class CTTypeProfile implements Profile 
{	
	private DEVINFCTTypeElement ctType;
	private boolean vcardContentType;
	
	public CTTypeProfile(DEVINFCTTypeElement ctType) 
	{
		this.ctType = ctType;
		if (ctType != null && ctType.getName() != null) {
			ContentType ct = ContentType.parse(ctType.getName());
			// Stays false when the element or its name is null; it is true for vCard 2.1 under any
			// version, or for exactly vCard 3.0.
			vcardContentType = ct.equalsIgnoreVersion(VCARD21) || ct.equals(VCARD30);
		}
	}
	
	public String getContentType() {
		return ctType.getName();
	}
	
	public DEVINFCTTypeElement getCTTypeElement() {
		return ctType;
	}

	public boolean supports(Property property)
	{
		DEVINFPropNameElement propNameElement = ctType.getPropName(property.getName());
		if (propNameElement == null) return false;
		// A declared data type must map to the same DataType instance as the property's own.
		if (propNameElement.getDataType() != null && DataType.getInstance(propNameElement.getDataType()) != property.getDataType()) 
		{
			return false;
		}
		// A size of -1 means no limit; otherwise, with a size of 10, a property whose binary form
		// is 12 bytes is rejected.
		if (propNameElement.getSize() != -1 && propNameElement.getSize() < property.getBinary().length) 
		{
			return false;
		}
		if (propNameElement.hasValEnums()) {
			if (!propNameElement.hasValEnum(property.getString())) {
				return false;
			}
		}
		if (propNameElement.hasParamNames()) {
			Enumeration paramNames = getParamNames(property);
			
			while (paramNames.hasMoreElements())
			{
				String paramName = (String)paramNames.nextElement();
				DEVINFParamNameElement paramNameElement = propNameElement.getParamName(paramName);
				if (paramNameElement == null)
					return false;
				else {
					// Only bare parameter names are accepted: a parameter entry that declares a
					// type, a size or allowed values makes the property unsupported.
					if (paramNameElement.getDataType() != null || paramNameElement.getSize() != -1 || paramNameElement.hasValEnums())
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Return the parameters of the property.
	 * 
	 * For vCard content types, it returns property.getParameterValues("TYPE"), so values such as
	 * <code>PREF</code>, <code>WORK</code> and <code>HOME</code> are checked as parameter names.
	 * 
	 * For other content types, the parameter types of the property are returned.
	 */
	private Enumeration getParamNames(Property property)
	{
		if (vcardContentType) {
			return enumeration(property.getParameterValues("TYPE"));
		}
		else {
			return enumeration(property.getParameterTypes());
		}
	}
	
	private Enumeration enumeration(String[] typeValues) {
		return Collections.enumeration(Arrays.asList(typeValues));
	}

	private static final ContentType VCARD21 = new ContentType("text/x-vCard", "2.1");
	private static final ContentType VCARD30 = new ContentType("text/vcard", "3.0");
}
