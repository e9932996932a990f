package com.calmezo.io.filter;

import com.calmezo.io.IncomingDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Utility IncomingDocument filter to allow for tracing/dumping
 * information/content of a IncomingDocument/result as it is being received.
 */
public class IncomingDocumentDumper implements IncomingDocument {
    private IncomingDocument incomingDocument;
    private boolean enabled = true;
    private InputStream in;
    private PrintStream dumpStream;
    private boolean metaInfo = true;
    
    /**
     * Construct an IncomingDocumentDumper.
     *
     * @param incomingDocument the IncomingDocument to wrap which we will
     * dump.
     */
    public IncomingDocumentDumper(IncomingDocument incomingDocument) {
        this(incomingDocument, null);
    }
    
    /**
     * Construct an IncomingDocumentDumper.
     *
     * @param incomingDocument the IncomingDocument to wrap which we will
     * dump.
     * @param dumpStream the PrintStream to use for its output.
     */
    public IncomingDocumentDumper(IncomingDocument incomingDocument,
            PrintStream dumpStream) {
        this.incomingDocument = incomingDocument;
        this.dumpStream = dumpStream;
        if (this.dumpStream == null) {
            this.dumpStream = System.out;
        }
    }
    
    /**
     * Get if we will dump meta info as well as just results.
     *
     * @return true if we will dump the meta info headers/bounding text.
     */
    public boolean isMetaInfo() {
        return metaInfo;
    }

    /**
     * Set if we will dump meta info as well as just results.
     *
     * @param metaInfo true if we will dump the meta info headers/bounding text.
     */
    public void setMetaInfo(boolean metaInfo) {
        this.metaInfo = metaInfo;
    }

    /**
     * Get if the dumper is currently enabled or not.
     *
     * @return true if the dumper is currently enabled or not.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enable or disable the dumper
     *
     * @param enabled by default true then this will wrap a handler and allow
     * for dumping. If false then this will be ignored and the document wont 
     * be dumped.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * The wrapped stream is created once and cached, so the header block prints only on the first
     * call; enabled and metaInfo are read at that moment, and changing them later has no effect on
     * this document. Synchronized so two first calls cannot both print headers.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            if (enabled) {
                if (metaInfo) {
                    dumpStream.println("== Incoming Document Headers ==");
                    dumpStream.println("   Name    : " + incomingDocument
                            .getName());
                    dumpStream.println("   Length  : " + incomingDocument
                            .getLength());
                    dumpStream.println("   MimeType: " + incomingDocument
                            .getMimeType());
                    dumpStream.println("== Incoming Document Content ==");
                }
                in = new DumpInputStream(this, incomingDocument.getInputStream());
            } else {
                in = incomingDocument.getInputStream();
            }
        }
        return in;
    }
    
    public String getMimeType() {
        return incomingDocument.getMimeType();
    }
    
    public String getName() {
        return incomingDocument.getName();
    }
    
    public int getLength() {
        return incomingDocument.getLength();
    }
    
    public String getRemoteUser() {
        return incomingDocument.getRemoteUser();
    }
    
    public Enumeration getPropertyNames() {
        return incomingDocument.getPropertyNames();
    }
    
    public String[] getProperties(String name) {
        return incomingDocument.getProperties(name);
    }
    
    public String getProperty(String name) {
        return incomingDocument.getProperty(name);
    }
    
    private static class DumpInputStream extends InputStream {
        private InputStream dumpIn;
        private boolean wroteNewline;
        private final IncomingDocumentDumper dumper;
        
        public DumpInputStream(IncomingDocumentDumper dumper, InputStream dumpIn) {
            this.dumper = dumper;
            this.dumpIn = dumpIn;
        }
        
        /**
         * Only bytes actually read are echoed: a read returning 3 of a requested 10 writes exactly
         * 3 bytes at off. A result of -1 writes nothing and triggers the end marker.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int i = dumpIn.read(b, off, len);
            if (i >= 0) {
                dumper.dumpStream.write(b, off, i);
            }
            writeEOFNewLine(i);
            return i;
        }
        
        private void writeEOFNewLine(int i) {
            // The end marker is written at most once, even if the caller keeps reading after end
            // of stream; it appears only if the caller reads until -1.
            if (!wroteNewline && (i == -1)) {
                if (dumper.metaInfo) {
                    dumper.dumpStream.println();
                    dumper.dumpStream.println("== End of Incoming Document ==");
                }
                // Flushed even when metaInfo is off so the dumped content is complete once the
                // document ends.
                dumper.dumpStream.flush();
                wroteNewline = true;
            }
        }
        
        public int read() throws IOException {
            int i = dumpIn.read();
            if (i >= 0) {
                // The single byte is printed as a char, so values above 127 are not written as the
                // raw byte the array form would write.
                dumper.dumpStream.print((char) i);
            }
            writeEOFNewLine(i);
            return i;
        }
        
        public void close() throws IOException {
            dumpIn.close();
        }
    }
}
