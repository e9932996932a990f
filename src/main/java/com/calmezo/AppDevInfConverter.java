/*
 * Builds a SyncML device-information element that describes the device owning a session and every
 * data folder reachable through the session's data store connections. getDevInf(Session) first
 * copies the device's identity fields, then walks each connection's folders and adds one
 * data-store entry per folder. Each entry gets a source reference, sync capabilities and matching
 * receive and transmit content-type preferences. A folder with a local content type also adds a
 * CTCap entry to the device element. getDevInf(DataStoreConnection) wraps one connection in a
 * minimal session and delegates to the session form, so both produce the same shape.
 */
package com.calmezo;

import com.soldetor.uia.application.AbstractApplication;
import com.soldetor.uia.application.Application;
import com.soldetor.uia.session.Session;
import com.calmezo.device.Device;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.util.URI;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.syncml.SYNCMLException;
import org.syncml.ext.devinf.DEVINFToolkit;
import org.syncml.ext.devinf.DEVINFToolkitFactory;
import org.syncml.ext.devinf.DEVINFVersion;
import org.syncml.ext.devinf.dom.DEVINFCTCapElement;
import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;
import org.syncml.ext.devinf.dom.DEVINFDataStoreElement;
import org.syncml.ext.devinf.dom.DEVINFDevInfElement;
import org.syncml.ext.devinf.dom.DEVINFRxPrefElement;
import org.syncml.ext.devinf.dom.DEVINFSyncCapElement;
import org.syncml.ext.devinf.dom.DEVINFTxPrefElement;

public class AppDevInfConverter  {


	private DEVINFToolkit devInfToolkit;

	public AppDevInfConverter() throws SYNCMLException {
		// The default toolkit is bound to version 1.0, and its version also supplies the VerDTD
		// value written into every device element.
		this.devInfToolkit=DEVINFToolkitFactory.getInstance(DEVINFVersion.VERSION_1_0);
	}

	public AppDevInfConverter(DEVINFToolkit devInfToolkit) {
		this.devInfToolkit=devInfToolkit;
	}


	/**
	 * Returns the DEVINF element for the given Session.
	 */
	public DEVINFDevInfElement getDevInf(Session session) throws SYNCMLException, IOException {
		Application application=session.getApplication();
		// All device fields below are read from the application's owner.
		Device device=application.getOwner();

		//
		// device
		//

		DEVINFDevInfElement devInf=devInfToolkit.createDevInfElement();
		// VerDTD comes from the field toolkit, so it matches the toolkit that created the element.
		devInf.setVerDTD(devInfToolkit.getVersion().getVerDTD());
		devInf.setMan(device.getManufacturer());
		devInf.setMod(device.getModel());
		devInf.setOEM(device.getOEM());
		devInf.setFwV(device.getFirmwareVersion());
		devInf.setSwV(device.getSoftwareVersion());
		devInf.setHwV(device.getHardwareVersion());
		devInf.setDevID(device.getDeviceID());
		devInf.setDevTyp(device.getTypeName());

		//
		// all known data stores
		//

		Enumeration dataStoreConnections=session.getDataStoreConnections();
		while (dataStoreConnections.hasMoreElements()) {
			DataStoreConnection dataStoreConnection=(DataStoreConnection)dataStoreConnections.nextElement();
			// The folder iterator must be closed after use; the finally block closes it even if
			// building an element throws.
			DataSetIterator folders=dataStoreConnection.getFolders();
			try {
				while (folders.hasNext()) {
					DataFolder dataFolder=(DataFolder)folders.next();
					// Sub-elements are created from the factory's default instance, not from the
					// toolkit held in the field.
					DEVINFToolkit toolkit=DEVINFToolkitFactory.getInstance();

					//
					// element
					//

					DEVINFDataStoreElement dataStoreElement=toolkit.createDataStoreElement();
					dataStoreElement.setSourceRef(URI.encodePath(dataFolder.getURIName()));
					setSyncCaps(dataStoreElement);
					setRxPrefElement(dataFolder,dataStoreElement);
					setTxPrefElement(dataFolder,dataStoreElement);

					//
					// CTCap element
					//

					DEVINFCTTypeElement ctTypeElement=dataFolder.getLocalContentType();
					// A folder without a local content type still gets a data-store entry, just no
					// CTCap.
					if (ctTypeElement!=null) {
						DEVINFCTCapElement ctCapElement=toolkit.createCTCapElement();
						ctCapElement.addCTType(ctTypeElement);
						// CTCap entries go on the device element, not the data store, and are
						// appended before that folder's data store.
						devInf.addCTCap(ctCapElement);
					}

					//
					// done
					//

					devInf.addDataStore(dataStoreElement);
				}
			} finally {
				// Closing happens once per connection, after all its folders; an exception thrown
				// inside the loop still propagates once closing is done.
				folders.close();
			}
		}

		//
		// done
		//

		return devInf;
	}


	/**
	 * <p>Returns the DEVINF for the given <code>DataStoreConnection</code>.</p>
	 * @param dataStoreConnection the <code>DataStoreConnection</code>.
	 * @return the DEVINF document
	 */
	public DEVINFDevInfElement getDevInf(DataStoreConnection dataStoreConnection) throws SYNCMLException, IOException {

		// An anonymous application with nothing overridden; its owner is what the session path
		// reads as the device.
		Application application=new AbstractApplication(){};
		// Holds only the one connection, and every call to getDataStoreConnections returns a fresh
		// enumeration over it.
		final Vector v=new Vector();
		v.addElement(dataStoreConnection);

		Session session=new Session(){

			public Application getApplication() {
				return application;
			}

			public synchronized Enumeration getDataStoreConnections() throws IOException {
				return v.elements();
			}

		};

		return getDevInf(session);
	}




	/**
	 * Every data store gets the same two sync types, whatever the folder holds.
	 */
	private void setSyncCaps(DEVINFDataStoreElement dataStoreElement) throws SYNCMLException {
		DEVINFSyncCapElement syncCapElement=DEVINFToolkitFactory.getInstance().createSyncCapElement();
		// DevInf sync types: 1 = two-way sync, 2 = slow sync
		syncCapElement.addSyncType(1);
		syncCapElement.addSyncType(2);
		dataStoreElement.setSyncCap(syncCapElement);
	}


	private void setTxPrefElement(DataFolder dataFolder, DEVINFDataStoreElement dataStoreElement)
					throws SYNCMLException {
		DEVINFTxPrefElement txPrefElement=DEVINFToolkitFactory.getInstance().createTxPrefElement();
		// VerCT is guessed from the folder's content type and CTType is its name; the receive
		// preference is built the same way, so both always match.
		txPrefElement.setVerCT(ContentType.guessVersion(dataFolder.getContentType()));
		txPrefElement.setCTType(dataFolder.getContentType().getName());
		dataStoreElement.setTxPref(txPrefElement);
	}


	private void setRxPrefElement(DataFolder dataFolder, DEVINFDataStoreElement dataStoreElement)
					throws SYNCMLException {
		DEVINFRxPrefElement rxPrefElement=DEVINFToolkitFactory.getInstance().createRxPrefElement();
		rxPrefElement.setVerCT(ContentType.guessVersion(dataFolder.getContentType()));
		rxPrefElement.setCTType(dataFolder.getContentType().getName());
		dataStoreElement.setRxPref(rxPrefElement);
	}



}
