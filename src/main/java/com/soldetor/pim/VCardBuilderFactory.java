/*
 * Gives out vCard builders, a new VCardBuilder on each getInstance call.
 */
package com.soldetor.pim;

/**
 * Gives the vCard builder.
 */
public class VCardBuilderFactory
{
	private VCardBuilderFactory()
	{
	}

	public static VCardBuilder getInstance() throws PIMException
	{
		return new VCardBuilder();
	}
}
