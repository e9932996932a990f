/*
 * Stand-in for JACOB's com.jacob.com.Dispatch (pre-1.10 API: Object targets, Object arguments,
 * a public release()). A Dispatch is one reference to an in-memory COM object (ComObject); each
 * object read from a property or call is a new reference, and a released one can't be used again.
 * new Dispatch(progId) creates the objects registered below; any other ProgID fails as COM does.
 */
package com.jacob.com;

public class Dispatch
{
	private ComObject target;

	Dispatch(ComObject target)
	{
		this.target = target;
	}

	public Dispatch(String progId)
	{
		if ("Outlook.Application".equalsIgnoreCase(progId))
			target = OutlookModel.application();
		else if ("PocketOutlook.Application".equalsIgnoreCase(progId))
			target = PocketOutlookModel.application();
		else
			throw new ComFailException("Can't get object clsid from progid " + progId);
	}

	ComObject target()
	{
		if (target == null)
			throw new IllegalStateException("Dispatch has been released");
		return target;
	}

	public void release()
	{
		target = null;
	}

	public Variant invoke(String name, Variant[] args)
	{
		return target().invoke(name, args);
	}

	private static ComObject of(Object dispatch)
	{
		if (!(dispatch instanceof Dispatch))
			throw new IllegalArgumentException("Can't dispatch on " + dispatch);
		return ((Dispatch)dispatch).target();
	}

	private static Variant[] variants(Object[] args)
	{
		Variant[] v = new Variant[args == null ? 0 : args.length];
		for (int i = 0; i < v.length; i++)
			v[i] = args[i] instanceof Variant ? (Variant)args[i] : new Variant(args[i]);
		return v;
	}

	public static Variant get(Object dispatch, String name)
	{
		return of(dispatch).get(name);
	}

	public static void put(Object dispatch, String name, Object value)
	{
		of(dispatch).put(name, value instanceof Variant ? (Variant)value : new Variant(value));
	}

	public static Variant call(Object dispatch, String name, Object... args)
	{
		return of(dispatch).invoke(name, variants(args));
	}

	public static void callSub(Object dispatch, String name, Object... args)
	{
		of(dispatch).invoke(name, variants(args));
	}
}
