/*
 * Wraps a MAPI Dispatch object and reads properties through its Fields collection. A field can be
 * looked up by property tag and property set ID through Fields.Item, or by numeric property id
 * through a linear scan. getMessageClass uses the numeric lookup on a message's class property.
 * close releases the wrapped Dispatch.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class MAPIObject
{
    private Dispatch mapiObject;

    public MAPIObject(Dispatch mapiMessage)
    { mapiObject = mapiMessage; }

    public Dispatch getMAPIObject()
    { return mapiObject; }

    /**
     * Delegates the lookup to the Fields collection's two-argument Item call and returns its
     * Variant without unwrapping it.
     */
    public Variant getField(String propertyTag, String propertySetID)
    {
        Variant result = null;
        Dispatch fields = Dispatch.get(mapiObject, "Fields").toDispatch();
        if(fields != null)
        { result = Dispatch.call(fields, "Item", new Variant(propertyTag), new Variant(propertySetID)); }
        fields.release();
        return result;
    }

    public Variant getField(int pr_id)
    { return getField(mapiObject,pr_id); }

    public static String getMessageClass(Dispatch mapiMessage)
    {
        // MAPI message class property id
        Variant messageClassVariant = getField(mapiMessage,CdoPR_MESSAGE_CLASS);
        if(messageClassVariant != null && ! messageClassVariant.isNull())
        { return messageClassVariant.toString(); }
        return null;
    }

    /**
     * Scans Fields from index 1 to Count, comparing each field's ID with pr_id. It returns the
     * Value of the first match, or null when no field matches or Fields is absent. Each inspected
     * item is released.
     */
    private static Variant getField(Dispatch mapiMessage, int pr_id)
    {
        Variant result = null;
        Variant fieldsVariant = Dispatch.get(mapiMessage, "Fields");
        if(fieldsVariant != null && !fieldsVariant.isNull())
        {
            Dispatch fields = fieldsVariant.toDispatch();
            if(fields != null)
            {
                // The Fields collection is 1-based, so the loop runs from 1 through count
                // inclusive.
                int count = Dispatch.get(fields, "Count").toInt();
                for(int i = 1; i <= count; i++)
                {
                    Dispatch item = Dispatch.call(fields, "Item", new Variant(i)).toDispatch();
                    int id1 = Dispatch.get(item, "ID").toInt();
                    if (pr_id == id1)
                    {
                        result = Dispatch.get(item, "Value");
                        item.release();
                        break;
                    }
                    item.release();
                }
                fields.release();
                return result;
            }
        }
        return result;
    }

    public void close()
    {
        if(mapiObject != null)
        {
            mapiObject.release();
            mapiObject = null;
        }
    }

    private static final int CdoPR_MESSAGE_CLASS    = 0x001A001F;
}
