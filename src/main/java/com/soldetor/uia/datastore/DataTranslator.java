/*
 * Keeps named chains of DataTranslationListener objects, one table for incoming data and one for
 * outgoing data, and runs an element through the chain registered under a name. Listeners run in
 * the order they were added, and each one receives the previous one's result. A name with no chain
 * leaves the element untouched. Adding a listener creates the chain on first use, and removing one
 * drops only the first matching entry from an existing chain.
 */
package com.soldetor.uia.datastore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DataTranslator
{
    public final static int INCOMING = 1;
    public final static int OUTGOING = 2;
    /**
     * BOTH is 1 | 2, which equals 3, so it holds both direction bits.
     */
    public final static int BOTH = INCOMING | OUTGOING;

    /**
     * Maps a translation name to a Vector of listeners; Hashtable rejects a null key, so get and
     * put throw NullPointerException for a null name.
     */
    Hashtable m_incomingTranslators = new Hashtable();
    Hashtable m_outgoingTranslators = new Hashtable();

    public DataElement translateIncoming(String translationName, DataElement data)
    {
        Enumeration transEnumerator;
        DataTranslationListener tl;
        DataElement translatedData = data;
        Vector translationStack = (Vector)m_incomingTranslators.get(translationName);
        // When no chain is registered under this name, the element is returned as it was passed
        // in.
        if (translationStack != null)
        {
            // Each listener works on the output of the previous one
            for (transEnumerator = translationStack.elements();transEnumerator.hasMoreElements();)
            {
                tl = (DataTranslationListener)transEnumerator.nextElement();
                // With listeners A then B, the result is B's output for A's output of the original
                // data.
                translatedData = tl.translateIncoming(data);
                data = translatedData;
            }
        }
        return translatedData;
    }

    public DataElement translateOutgoing(String translationName, DataElement data)
    {
        Enumeration transEnumerator;
        DataTranslationListener tl;
        DataElement translatedData = data;
        Vector translationStack = (Vector)m_outgoingTranslators.get(translationName);
        if (translationStack != null)
        {
            for (transEnumerator = translationStack.elements();transEnumerator.hasMoreElements();)
            {
                tl = (DataTranslationListener)transEnumerator.nextElement();
                translatedData = tl.translateOutgoing(data);
                data = translatedData;
            }
        }
        return translatedData;
    }

    public final void addIncomingTranslationListener(String translationName,
                        DataTranslationListener listener)
                        throws IllegalArgumentException
    {
        Vector translationStack = (Vector)m_incomingTranslators.get(translationName);
        // The chain is created and stored on the first listener added for a name; adding the same
        // listener twice makes it run twice.
        if (translationStack == null)
        {
            translationStack = new Vector();
            m_incomingTranslators.put(translationName, translationStack);
        }
        translationStack.addElement(listener);
    }

    public final void addOutgoingTranslationListener(String translationName,
                        DataTranslationListener listener)
                throws IllegalArgumentException
    {
        Vector translationStack = (Vector)m_outgoingTranslators.get(translationName);
        if (translationStack == null)
        {
            translationStack = new Vector();
            m_outgoingTranslators.put(translationName, translationStack);
        }
        translationStack.addElement(listener);
    }

    public final void removeIncomingTranslationListener(String translationName,
                        DataTranslationListener listener)
    {
        // An unknown name is ignored; removeElement drops only the first equal entry, and a chain
        // left empty stays in the table.
        if (m_incomingTranslators.containsKey(translationName))
        {
            Vector translationStack = (Vector)m_incomingTranslators.get(translationName);
            translationStack.removeElement(listener);
        }
    }


    public final void removeOutgoingTranslationListener(String translationName,
                        DataTranslationListener listener)
    {
        if (m_outgoingTranslators.containsKey(translationName))
        {
            Vector translationStack = (Vector)m_outgoingTranslators.get(translationName);
            translationStack.removeElement(listener);
        }
    }
}
