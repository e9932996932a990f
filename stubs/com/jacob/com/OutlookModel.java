/*
 * Part of the stand-in for JACOB (see Dispatch): an in-memory Microsoft Outlook object model behind
 * new ActiveXComponent("Outlook.Application"). One Outlook runs per JVM and keeps its data while it
 * lives, like Outlook with its personal folders file:
 *   Application: GetNamespace, Session, CreateItem, ActiveExplorer (none), Quit
 *   NameSpace: Logon, Logoff, Folders, GetDefaultFolder, GetItemFromID
 *   "Personal Folders" with Calendar, Contacts, Deleted Items, Inbox, Journal, Notes, Tasks; a folder
 *   has Name, DefaultItemType, Class, StoreID, EntryID, Parent, Application, Folders, Items
 *   Items: Count, Item(n), Add, Find/FindNext with filters like [Subject]="x" and [Importance]=2
 *   items: property bags (see ComObject) with Save (gives EntryID, CreationTime and
 *   LastModificationTime), Delete (to Deleted Items, from there for good), GetRecurrencePattern,
 *   ClearRecurrencePattern and the computed IsRecurring, HomeAddress, BusinessAddress, OtherAddress
 *   a recurrence pattern ends never (NoEndDate), after Occurrences or on PatternEndDate, whichever
 *   was set last; setting its RecurrenceType resets it.
 * Store, Folder, Items and Item serve the Pocket Outlook model too.
 */
package com.jacob.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OutlookModel
{
	/** OlItemType to item Class, default folder id (OlDefaultFolders) and folder name. */
	static final int[] ITEM_CLASS = { 43, 26, 40, 48, 42, 44 };
	static final int[] DEFAULT_FOLDER = { 6, 9, 10, 13, 11, 12 };
	private static final String[] FOLDER_NAME = { "Inbox", "Calendar", "Contacts", "Tasks", "Journal", "Notes" };

	private static ComObject application;

	static synchronized ComObject application()
	{
		if (application == null)
			application = new Application();
		return application;
	}

	private static final class Application extends ComObject
	{
		final Store store = new Store(this, false);
		final NameSpace namespace = new NameSpace(store);

		Application()
		{
			super(0);
			Folder root = new Folder(store, namespace, "Personal Folders", 0);
			namespace.stores.add(root);
			for (int type = 0; type < FOLDER_NAME.length; type++)
				store.addDefault(root, FOLDER_NAME[type], type);
			store.deleted = new Folder(store, root, "Deleted Items", 0);
			root.folders.add(2, store.deleted);
		}

		Variant invoke(String name, Variant[] args)
		{
			if (is(name, "GetNamespace") || is(name, "Session"))
				return object(namespace);
			if (is(name, "CreateItem"))
				return object(store.createItem(args[0].toInt()));
			// ActiveExplorer always gives an empty Variant here, which real Outlook does only when
			// no explorer is open. Quit ends nothing here: the single Application and its folders
			// and items live on for the JVM, unlike Outlook, which Quit closes.
			if (is(name, "ActiveExplorer") || is(name, "Quit"))
				return new Variant();
			return super.invoke(name, args);
		}
	}

	private static final class NameSpace extends ComObject
	{
		final Store store;
		final List<Folder> stores = new ArrayList<Folder>();

		NameSpace(Store store)
		{
			super(1);
			this.store = store;
		}

		Variant invoke(String name, Variant[] args)
		{
			// Any profile, password or dialog arguments are ignored here; real Outlook's Logon
			// uses them to choose and open a profile.
			if (is(name, "Logon") || is(name, "Logoff"))
				return new Variant();
			if (is(name, "Folders"))
				return object(new Folders(stores));
			if (is(name, "GetDefaultFolder"))
				return object(store.defaultFolder(args[0].toInt()));
			if (is(name, "GetItemFromID"))
				return object(store.item(args[0].toString()));
			if (is(name, "Application"))
				return object(store.app);
			return super.invoke(name, args);
		}
	}

	/** The data of one Outlook or Pocket Outlook: default folders and items by id. */
	static final class Store
	{
		final ComObject app;
		final boolean pocket;
		final String idName;
		final Map<Integer, Folder> defaults = new HashMap<Integer, Folder>();
		final Map<String, Item> items = new HashMap<String, Item>();
		Folder deleted;
		private int lastId = 0x1000;

		Store(ComObject app, boolean pocket)
		{
			this.app = app;
			this.pocket = pocket;
			this.idName = pocket ? "OID" : "EntryID";
		}

		void addDefault(Folder parent, String name, int type)
		{
			Folder folder = new Folder(this, parent, name, type);
			parent.folders.add(folder);
			defaults.put(DEFAULT_FOLDER[type], folder);
		}

		Folder defaultFolder(int id)
		{
			Folder folder = defaults.get(id);
			if (folder == null)
				throw new ComFailException("The operation failed: no default folder " + id);
			return folder;
		}

		Item createItem(int type)
		{
			// Only item types 0 to 5 are accepted, so post and distribution-list types fail here,
			// although real Outlook's CreateItem creates them.
			if (type < 0 || type >= DEFAULT_FOLDER.length)
				throw new ComFailException("Invalid item type " + type);
			return new Item(defaultFolder(DEFAULT_FOLDER[type]), type);
		}

		Item item(String id)
		{
			Item item = items.get(id);
			if (item == null)
				throw new ComFailException("The operation failed. An object could not be found: " + id);
			return item;
		}

		Variant newId()
		{
			lastId++;
			return pocket ? new Variant(lastId) : new Variant(String.format("00000000A1B2C3D4%016X", lastId));
		}
	}

	static final class Folder extends ComObject
	{
		final Store store;
		final ComObject parent;
		final List<Folder> folders = new ArrayList<Folder>();
		final List<Item> items = new ArrayList<Item>();

		Folder(Store store, ComObject parent, String name, int type)
		{
			super(2);
			this.store = store;
			this.parent = parent;
			put("Name", new Variant(name));
			put("DefaultItemType", new Variant(type));
			put("StoreID", new Variant("0000000038A1BB1005E5101AA1BB08002B2A56C2"));
			put("EntryID", store.newId());
		}

		Variant invoke(String name, Variant[] args)
		{
			if (is(name, "Folders"))
				return object(new Folders(folders));
			if (is(name, "Items"))
				return object(new Items(this));
			if (is(name, "Parent"))
				return object(parent);
			if (is(name, "Application"))
				return object(store.app);
			return super.invoke(name, args);
		}
	}

	private static final class Folders extends ComObject
	{
		final List<Folder> folders;

		Folders(List<Folder> folders)
		{
			super(15);
			this.folders = folders;
		}

		Variant invoke(String name, Variant[] args)
		{
			if (is(name, "Count"))
				return new Variant(folders.size());
			if (is(name, "Item")) {
				for (Folder folder : folders)
					if (args[0].vt == Variant.STRING && folder.get("Name").toString().equalsIgnoreCase(args[0].toString()))
						return object(folder);
				return object(folders.get(index(args[0], folders.size())));
			}
			return super.invoke(name, args);
		}
	}

	static int index(Variant position, int count)
	{
		int i = position.toInt();
		if (i < 1 || i > count)
			throw new ComFailException("Array index out of bounds: " + i);
		return i - 1;
	}

	static final class Items extends ComObject
	{
		private static final Pattern CONDITION = Pattern.compile("\\[([^\\]]+)\\]\\s*=\\s*(?:\"((?:[^\"]|\"\")*)\"|([^\\s\"]+))");

		final Folder folder;
		private List<String[]> filter;
		private int position;

		Items(Folder folder)
		{
			super(16);
			this.folder = folder;
		}

		Variant invoke(String name, Variant[] args)
		{
			if (is(name, "Count"))
				return new Variant(folder.items.size());
			if (is(name, "Item"))
				return object(folder.items.get(index(args[0], folder.items.size())));
			if (is(name, "Add"))
				return object(new Item(folder, folder.get("DefaultItemType").toInt()));
			if (is(name, "Find")) {
				filter = parse(args[0].toString());
				position = 0;
				return findNext();
			}
			if (is(name, "FindNext")) {
				if (filter == null)
					throw new ComFailException("FindNext without Find");
				return findNext();
			}
			if (is(name, "Parent"))
				return object(folder);
			return super.invoke(name, args);
		}

		private static List<String[]> parse(String text)
		{
			List<String[]> conditions = new ArrayList<String[]>();
			Matcher m = CONDITION.matcher(text);
			StringBuilder rest = new StringBuilder();
			int end = 0;
			while (m.find()) {
				rest.append(text, end, m.start()).append(' ');
				end = m.end();
				conditions.add(new String[] { m.group(1), m.group(2) != null ? m.group(2).replace("\"\"", "\"") : m.group(3) });
			}
			rest.append(text.substring(end));
			// Only [Name]=value conditions joined by AND are accepted, and any other filter
			// throws. Real Outlook's Find also takes <, >, <> and OR.
			if (conditions.isEmpty() || !rest.toString().trim().replaceAll("(?i)(^|\\s+)and(?=\\s|$)", "").trim().isEmpty())
				throw new ComFailException("Cannot parse condition: " + text);
			return conditions;
		}

		private Variant findNext()
		{
			while (position < folder.items.size()) {
				Item item = folder.items.get(position++);
				boolean all = true;
				for (String[] condition : filter)
					all &= matches(item.get(condition[0]), condition[1]);
				if (all)
					return object(item);
			}
			return new Variant();
		}

		/** Dates match to the minute, numbers and flags by value, text ignoring case. */
		private static boolean matches(Variant value, String wanted)
		{
			switch (value.vt) {
				case Variant.DATE:
					return Math.floor(value.toDate() * 1440 + 1e-6) == Math.floor(Variant.parseDate(wanted) * 1440 + 1e-6);
				case Variant.BOOLEAN:
					return value.toBoolean() == new Variant(Variant.STRING, wanted).toBoolean();
				case Variant.INT:
				case Variant.DOUBLE:
					return value.toDouble() == new Variant(Variant.STRING, wanted).toDouble();
				default:
					return value.toString().equalsIgnoreCase(wanted);
			}
		}
	}

	private static final class RecurrencePattern extends ComObject
	{
		RecurrencePattern()
		{
			super(28);
			put("NoEndDate", new Variant(true));
		}

		void put(String name, Variant value)
		{
			if (is(name, "RecurrenceType"))
				for (String n : "Interval DayOfWeekMask DayOfMonth MonthOfYear Instance Occurrences PatternEndDate".split(" "))
					remove(n);
			if (is(name, "RecurrenceType") || is(name, "NoEndDate") && value.toBoolean()) {
				remove("Occurrences");
				remove("PatternEndDate");
				super.put("NoEndDate", new Variant(true));
			}
			else if (is(name, "Occurrences") || is(name, "PatternEndDate")) {
				remove(is(name, "Occurrences") ? "PatternEndDate" : "Occurrences");
				super.put("NoEndDate", new Variant(false));
			}
			super.put(name, value);
		}
	}

	static final class Item extends ComObject
	{
		private final Store store;
		private Folder folder;
		private boolean saved;
		private ComObject pattern;

		Item(Folder folder, int type)
		{
			super(folder.store.pocket ? -1 : ITEM_CLASS[type]);
			this.store = folder.store;
			this.folder = folder;
			if (store.pocket)
				put("OID", new Variant(0));
		}

		Variant invoke(String name, Variant[] args)
		{
			if (is(name, "Save")) {
				if (!saved) {
					saved = true;
					Variant id = store.newId();
					put(store.idName, id);
					put("CreationTime", now());
					store.items.put(id.toString(), this);
					folder.items.add(this);
				}
				put("LastModificationTime", now());
				return new Variant();
			}
			if (is(name, "Delete")) {
				if (saved) {
					folder.items.remove(this);
					if (store.deleted != null && folder != store.deleted) {
						folder = store.deleted;
						folder.items.add(this);
					}
					else
						store.items.remove(get(store.idName).toString());
				}
				return new Variant();
			}
			if (is(name, "GetRecurrencePattern")) {
				if (pattern == null)
					pattern = new RecurrencePattern();
				return object(pattern);
			}
			if (is(name, "ClearRecurrencePattern")) {
				pattern = null;
				return new Variant();
			}
			if (is(name, "IsRecurring"))
				return new Variant(pattern != null);
			if (is(name, "Parent"))
				return object(folder);
			if (is(name, "Application"))
				return object(store.app);
			if (args.length == 0 && name.matches("(?i)(Home|Business|Other)Address"))
				return address(name);
			return super.invoke(name, args);
		}

		private Variant address(String kind)
		{
			StringBuilder sb = new StringBuilder();
			for (String part : new String[] { "Street", "City", "State", "PostalCode", "Country" }) {
				String value = get(kind + part).toString();
				if (value.length() > 0)
					sb.append(sb.length() > 0 ? "\r\n" : "").append(value);
			}
			return new Variant(sb.toString());
		}
	}
}
