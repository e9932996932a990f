package com.soldetor.pim;

/**
 * What a receiving device supports; {@link PIMComponent#getString(Profile)} leaves out the
 * properties it doesn't support.
 */
public interface Profile
{
	String getContentType();

	/**
	 * Asked for each property while writing; false leaves that property out.
	 */
	boolean supports(Property property);
}
