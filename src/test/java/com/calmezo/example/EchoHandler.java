package com.calmezo.example;

import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.server.DocumentHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The deployer's handler that src/main/webapp/WEB-INF/web.xml names: answers each posted document with
 * "echo " and its content, in the document's type.
 */
public class EchoHandler extends DocumentHandler {
	public void handleConnection(DocumentConnection connection) throws IOException {
		IncomingDocument in = connection.getDocument();
		// The whole request is read before the reply is created.
		byte[] content = in.getInputStream().readAllBytes();
		// The reply keeps the request's MIME type; only "echo " is put in front.
		OutputStream out = connection.createDocument("echo", in.getMimeType()).getOutputStream();
		out.write("echo ".getBytes());
		out.write(content);
		out.close();
	}
}
