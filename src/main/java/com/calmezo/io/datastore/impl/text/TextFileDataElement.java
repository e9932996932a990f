/*
 * Holds one data item's content under a local ID, keeping text as a StringBuffer and bytes in a
 * ByteArrayOutputStream so isString and isByteArray can tell the kind apart. The constructors
 * route the argument to the matching setContent overload, and toByteArray, toString and size read
 * back whatever the last setter stored.
 */
package com.calmezo.io.datastore.impl.text;

import java.io.ByteArrayOutputStream;

public class TextFileDataElement {
   private String       luid;            // the local ID for this item
   /**
    * Set by the String and byte setters (characters for text, bytes for binary);
    * setContent(Object) leaves the previous value in place.
    */
   private int          size;            // size of the content
   private String       contentType;     // the currently set content type

   /**
    * Null after the no-argument constructor, in which case toString throws NullPointerException.
    */
   private Object       content;         // the stored content
   /**
    * Shared result of toByteArray whenever content is not binary.
    */
   private static final byte []         EMPTY_BYTE_ARRAY  = new byte [0];
   
   public TextFileDataElement() {
      this("", null);
   }
   
   public TextFileDataElement(Object data) {
      this("", data);
   }
   
   /**
    * The parameter's static type is Object, so the instanceof tests pick the typed overload that
    * also records size.
    */
   public TextFileDataElement(String luid, Object data) {
      if (data instanceof byte []) {
         setContent((byte [])data);
      } else if (data instanceof String) {
         setContent((String)data);
      } else {
         setContent(data);
      }
      setId(luid);
   }

   public String getContentType() {
      return contentType;
   }

   public void setContentType(String type) {
      this.contentType = type;
   }

   public void setContent(String data) {
      content = new StringBuffer(data);
      size = data.length();
   }

   public void setContent(Object data) {
      // Strings are kept as StringBuffer objects, anything else as is
      if (data instanceof java.lang.String) {
         content = new StringBuffer((String)data);
      } else {
         content = data;
      }
   }

   public void setContent(byte [] data) {
      // ByteArrayOutputStream.write copies the bytes, so later changes to the caller's array do
      // not reach this element.
      ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream(data.length);
      tempOutputStream.write(data, 0, data.length);
      size = data.length;
      content = tempOutputStream;
   }

   public void setContent(byte [] data, int offset, int length) {
      ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream(length);
      // An offset or length outside the array makes write throw IndexOutOfBoundsException before
      // size or content change.
      tempOutputStream.write(data, offset, length);
      size = length;
      content = tempOutputStream;
   }

   public Object getContent() {
      return content;
   }

   public byte //
   []   toByteArray() {
      if (isByteArray()) {
         // ByteArrayOutputStream.toByteArray returns a new copy on every call.
         return ((ByteArrayOutputStream)content).toByteArray();
      } else {
         return EMPTY_BYTE_ARRAY;
      }
   }

   public String toString() {
      // Binary content is decoded with the platform default charset here.
      return content.toString();
   }

   public String getText() {
      return toString();
   }

   public void setId(String theId) {
      luid = theId;
   }

   public String getId() {
      return luid;
   }

   public int size() {
      return size;
   }

   public boolean isString() {
      return content instanceof StringBuffer;
   }

   public boolean isByteArray() {
      return content instanceof ByteArrayOutputStream;
   }
}
