/*
 * Presents an Outlook mail item as a plain-text data element. The constructor sets text/plain as
 * the default content type and, when a native item exists, caches its bytes as the content along
 * with their length. parse writes incoming bytes into the item's Body property, first adding a new
 * item to the folder's Items collection if there is none.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class represents a mail message within the Outlook Inbox folder.
 */
class MailItem extends AbstractOutlookItem
{
    /**
     * Names of mail item properties passed to Dispatch get and put calls; within this class, only
     * Body is used.
     */
    public static final String BillingInformation = "BillingInformation";
    public static final String BCC = "BCC";
    public static final String Body = "Body";
    public static final String Categories = "Categories";
    public static final String CC = "CC";
    public static final String Companies = "Companies";
    public static final String Complete = "Complete";
    public static final String ContactNames = "ContactNames";
    public static final String Contacts = "Contacts";
    public static final String CreationTime = "CreationTime";
    public static final String Importance = "Importance";
    public static final String IsRecurring = "IsRecurring";
    public static final String LastModificationTime = "LastModificationTime";
    public static final String MarkComplete = "MarkComplete";
    public static final String Mileage = "Mileage";
    public static final String Owner = "Owner";
    public static final String PercentComplete = "PercentComplete";
    public static final String ReminderMinutesBeforeStart = "ReminderMinutesBeforeStart";
    public static final String ReminderOverrideDefault = "ReminderOverrideDefault";
    public static final String ReminderPlaySound = "ReminderPlaySound";
    public static final String ReminderSet = "ReminderSet";
    public static final String ReminderSoundFile = "ReminderSoundFile";
    public static final String SenderName = "SenderName";
    public static final String Sensitivity = "Sensitivity";
    public static final String Sent = "Sent";
    public static final String SentOn = "SentOn";
    public static final String Size = "Size";
    public static final String StartDate = "StartDate";
    public static final String Status = "Status";
    public static final String Subject = "Subject";
    public static final String TeamTask = "TeamTask";
    public static final String To = "To";
    public static final String TotalWork = "TotalWork";
    public static final String UnRead = "UnRead";

    public MailItem(AbstractFolderConnection dataFolderConnection, Dispatch nativeItem) throws IOException
    {
        super(dataFolderConnection, nativeItem);
        Vector supportedTypes = new Vector();
        supportedTypes.addElement(new ContentType("text/plain"));
        defaultContentType = new ContentType("text/plain");
        if(nativeItem != null)
        {
            // Content is read once, at construction, so the cached bytes and contentLength reflect
            // the item as it was when this element was created.
            content = getBytes();
            contentLength = content.length;
        }
    }

    /**
     * @see com.calmezo.io.datastore.DataElement#parse(byte[])
     */
    public boolean parse(byte[] data) throws DataFolderException
    {
        // A null native item means the element is new. Parse then adds an item of the folder's
        // type to the folder's Items collection and keeps the wrapped result as the native item.
        if(nativeItem == null)
        {
            Object itemList = Dispatch.get(outlookFolder.getNativeFolder(), "Items").toDispatch();
            nativeItem = Redemption.wrap(Dispatch.call(itemList, "Add", new Variant(outlookFolder.getFolderType())).toDispatch(), "nxoutlook.nxMailItem");
        }

        // The bytes are decoded with the platform default charset before being stored as the Body.
        Dispatch.put(nativeItem, Body, new Variant(new String(data)));
        return true;
    }

    /**
     * @see com.calmezo.io.datastore.DataElement#getBytes()
     */
    public byte[] getBytes() throws DataFolderException, IOException
    {
        if(nativeItem == null)
        { return AbstractDataElement.EMPTY_BYTE_ARRAY; }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        return outStream.toByteArray();
    }

    /**
     * @see com.calmezo.io.datastore.DataElement#writeTo(java.io.OutputStream)
     */
    public void writeTo(OutputStream outStream) throws IOException
    { }
}
