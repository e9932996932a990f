package com.calmezo.io.filter;

import com.calmezo.io.OutgoingDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Utility OutgoingDocument filter to allow for tracing/dumping
 * information/content of a OutgoingDocument as it is being sent.
 */
public class OutgoingDocumentDumper implements OutgoingDocument {
    private OutgoingDocument outgoingDocument;
    private boolean enabled = true;
    private OutputStream out;
    private PrintStream dumpStream;
    private boolean metaInfo = true;
    
    /**
     * Construct an OutgoingDocumentDumper.
     *
     * @param outgoingDocument the OutgoingDocument to wrap which we will
     * dump.
     */
    public OutgoingDocumentDumper(OutgoingDocument outgoingDocument) {
        this(outgoingDocument, null);
    }
    
    /**
     * Construct an OutgoingDocumentDumper.
     *
     * @param outgoingDocument the OutgoingDocument to wrap which we will
     * dump.
     * @param dumpStream the PrintStream to use for its output.
     */
    public OutgoingDocumentDumper(OutgoingDocument outgoingDocument,
            PrintStream dumpStream) {
        this.outgoingDocument = outgoingDocument;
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
     * The stream is cached on first call, so headers print once and enabled and metaInfo apply
     * only as they were then. Unlike the incoming dumper this method is not synchronized.
     */
    public OutputStream getOutputStream() throws IOException {
        if (out == null) {
            if (enabled) {
                if (metaInfo) {
                    dumpStream.println("== Outgoing Document Headers ==");
                    dumpStream.println("   Name                   : " + outgoingDocument.getName());
                    // Printed before any content is written, so this may differ from the final
                    // length reported on close.
                    dumpStream.println("   Length (before sending): " + outgoingDocument.getLength());
                    dumpStream.println("   MimeType               : " + outgoingDocument
                            .getMimeType());
                    dumpStream.println("== Outgoing Document Content ==");
                }
                out = new DumpOutputStream(this, outgoingDocument.getOutputStream());
            } else {
                out = outgoingDocument.getOutputStream();
            }
        }
        return out;
    }
    
    public String getMimeType() {
        return outgoingDocument.getMimeType();
    }
    
    public String getName() {
        return outgoingDocument.getName();
    }
    
    public int getLength() {
        return outgoingDocument.getLength();
    }
    
    public Enumeration getPropertyNames() {
        return outgoingDocument.getPropertyNames();
    }
    
    public String[] getProperties(String name) {
        return outgoingDocument.getProperties(name);
    }
    
    public String getProperty(String name) {
        return outgoingDocument.getProperty(name);
    }
    
    private static class DumpOutputStream extends OutputStream {
        private OutputStream iout;
        private final OutgoingDocumentDumper dumper;
        
        public DumpOutputStream(OutgoingDocumentDumper dumper, OutputStream iout) {
            this.dumper = dumper;
            this.iout = iout;
        }
        
        /**
         * The byte goes to the real stream first; if that write throws, nothing is echoed.
         */
        public void write(int b) throws IOException {
            iout.write(b);
            // Printed as a char, so bytes above 127 may appear differently from the raw bytes the
            // array form writes.
            dumper.dumpStream.print((char) b);
        }
        
        /**
         * Echoes exactly the written range, len bytes from off.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            iout.write(b, off, len);
            dumper.dumpStream.write(b, off, len);
        }
        
        public void flush() throws IOException {
            iout.flush();
        }
        
        /**
         * The trailer is written after the real stream closes, so the final length reflects the
         * document after closing. Each close call prints the trailer again.
         */
        public void close() throws IOException {
            iout.close();
            if (dumper.metaInfo) {
                dumper.dumpStream.println();
                dumper.dumpStream.println("== End of Outgoing Document - Final length: " +
                        dumper.outgoingDocument.getLength() + " ==");
            }
            dumper.dumpStream.flush();
        }
    }
}
