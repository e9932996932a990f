/*
 * Part of the stand-in for JACOB (see Dispatch): an in-memory Pocket Outlook object model (the
 * POOM of a Windows CE device) behind new ActiveXComponent("PocketOutlook.Application"), kept for
 * the life of the JVM like the device's data. It reuses OutlookModel's folders, items and their
 * Find; items have an OID (0 until saved) instead of an EntryID, and Delete removes them for good.
 *   Application: Logon(hwnd), Logoff, Version, GetDefaultFolder(9 calendar, 10 contacts, 13 tasks),
 *   CreateItem(type), GetItemFromOid(oid); everything but Logon fails before Logon.
 */
package com.jacob.com;

final class PocketOutlookModel
{
	private static ComObject application;

	static synchronized ComObject application()
	{
		if (application == null)
			application = new Application();
		return application;
	}

	private static final class Application extends ComObject
	{
		final OutlookModel.Store store = new OutlookModel.Store(this, true);
		private boolean loggedOn;

		Application()
		{
			super(-1);
			OutlookModel.Folder root = new OutlookModel.Folder(store, this, "", 0);
			for (int type = 1; type <= 3; type++)
				store.addDefault(root, "", type);
		}

		Variant invoke(String name, Variant[] args)
		{
			if (is(name, "Logon")) {
				loggedOn = true;
				return new Variant();
			}
			if (!loggedOn)
				throw new ComFailException("Pocket Outlook: not logged on");
			if (is(name, "Logoff")) {
				loggedOn = false;
				return new Variant();
			}
			// This is always 2.0 here, while Pocket Outlook reports its own version.
			if (is(name, "Version"))
				return new Variant("2.0");
			if (is(name, "GetDefaultFolder"))
				return object(store.defaultFolder(args[0].toInt()));
			if (is(name, "CreateItem"))
				return object(store.createItem(args[0].toInt()));
			if (is(name, "GetItemFromOid"))
				return object(store.item(Integer.toString(args[0].toInt())));
			return super.invoke(name, args);
		}
	}
}
