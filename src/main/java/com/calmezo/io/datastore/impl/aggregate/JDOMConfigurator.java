/*
 * Reads an XML configuration of aggregate folders and blocked folders and registers them with an
 * AggregateDataStoreConnection, and can write the connection's current state back to the same
 * file. configure(String) opens the source from the classpath, the filesystem or a URL, and
 * getConfigDocument either parses it or reuses a parsed document shared by all instances.
 * Aggregate folders are then built before blocked folders are registered. Each aggregate folder
 * resolves its wrapped folders on the wrapped connection and gets patterns, created by class name,
 * added to its splitter. setDataStoreConnection must be called before configure or write, because
 * every step uses the connection.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class JDOMConfigurator {

	private static final String ROOT_ELEMENT_NAME = "aggregate";
	private static final String BLOCKED_FOLDER_ELEMENT_NAME = "blocked-folder";
	private static final String URI_ELEMENT_NAME = "uri";
	private static final String NAME_ELEMENT_NAME = "name";
	private static final String AGGREGATE_FOLDER_ELEMENT_NAME = "aggregate-folder";
	private static final String WRAPPED_FOLDERS_ELEMENT_NAME = "wrapped-folders";
	private static final String WRAPPED_FOLDER_ELEMENT_NAME = "wrapped-folder";
	private static final String PATTERN_ELEMENT_NAME = "pattern";
	private static final String CLASS_ATTRIBUTE_NAME = "class";
	private static final Log LOG =
		LogManager.getLog("aggregate.JDOMConfigurator");

	/**
	 * Refresh interval in milliseconds: 600000 ms is ten minutes, so a document parsed at time t
	 * is reused until t + 600000 for the same filename.
	 */
	private static final int CONFIGDOCUMENT_CACHE_REFRESH_INTERVAL = 600000;
	/**
	 * Static, so the cache and its timestamp are shared by every configurator instance; it is used
	 * only for the file it was read from. Setting it to 0 forces the next read to parse again.
	 */
	private static long lastRead;
	/**
	 * Parsed document and the filename it came from; together with lastRead they decide whether
	 * getConfigDocument parses again.
	 */
	private static Document cachedConfigDocument;
	private static String cachedConfigFilename;

	/**
	 * Target of every lookup and registration; a null value fails at the first getURL, getFolder
	 * or addFolder call.
	 */
	private AggregateDataStoreConnection dataStoreConnection;
	/**
	 * Set to true when openConfigurationStream finds the file on the filesystem, or by
	 * setWritable; write refuses to run while it is false.
	 */
	private boolean writable;
	/**
	 * Last filename given; it is the cache key in getConfigDocument and the output path in write.
	 */
	private String configFilename;

	public void setDataStoreConnection( AggregateDataStoreConnection dataStoreConnection ) {
		this.dataStoreConnection = dataStoreConnection;
	}

	/**
	 * Zeroing lastRead makes the elapsed time exceed the interval, so the file is parsed again;
	 * configFilename must already have been set by configure or setConfigFilename.
	 */
	public void reconfigure() throws IOException {
		lastRead = 0;
		configure( configFilename );
	}

	public void setConfigFilename( String configFilename ) {

		this.configFilename = configFilename;
	}

	public void configure( String configFilename ) throws IOException {
		// The filename is stored first because getConfigDocument compares it with the cached
		// filename.
		setConfigFilename( configFilename );
		InputStream in = null;
		try {
			in = openConfigurationStream( configFilename );

			configure( in );
		} finally {
			// When the cached document is used, the stream is never read, and this close is the
			// only one; after a parse the stream is already closed, and closing it again is
			// harmless. Close errors are ignored.
			try {
				if( in != null ) {
					in.close();
				}
			} catch( IOException ioe ) {
			};
		}
		// Reached only if parsing and registration did not throw.
		if( LOG.isInfoEnabled() ) {
			LOG.info( new StringBuffer( "Configured AggregateDataStoreConnection " ).
				append( dataStoreConnection.getURL() ).
				toString() );
		}
	}

	private void configure( InputStream in ) throws IOException {
		// Aggregate folders are always processed before blocked folders, from the same root
		// element.
		Document document = getConfigDocument( in );

		buildAggregateFolders( document.getRootElement() );
		configureBlockedFolders( document.getRootElement() );
	}

	private void configureBlockedFolders( Element rootElement ) throws IOException {
		// getChildren returns only direct children with this name; with none, the loop does
		// nothing.
		List blockedFolders = rootElement.getChildren( BLOCKED_FOLDER_ELEMENT_NAME );
		for( int i=0; i<blockedFolders.size(); i++ ) {
			Element blockedFolderElement = (Element)blockedFolders.get( i );
			configureBlockedFolder(  blockedFolderElement );
		}
	}

	private void configureBlockedFolder(
		Element blockedFolderElement
	) throws IOException {
		// getChildTextTrim yields null for a missing child and trimmed text otherwise, so a
		// whitespace-only uri counts as missing.
		String uri = blockedFolderElement.getChildTextTrim( URI_ELEMENT_NAME );
		if( uri == null || "".equals( uri ) ) {
			throw new DataStoreException( "Bad configuration. Element uri of blocked-folder is missing." );
		}
		try {
			// The folder lookup, and so the warning for a missing folder, happens only when debug
			// logging is on.
			if( LOG.isDebugEnabled() ) {
				DataFolder blockedFolder = dataStoreConnection.getFolder( uri );
				LOG.debug( new StringBuffer( "Will block folder " ).append( blockedFolder ).
				append( " (" ).append( uri ).append( ") of datastoreconnection " ).
				append( dataStoreConnection.getURL() ).
				toString() );
			}
		} catch( DataFolderNotFoundException dfnfe ) {
			LOG.warn( new StringBuffer( "Datastoreconnection " ).append( dataStoreConnection.getURL() ).
				append( " currently does not have a folder named " ).append( uri ).
				append( " If this folder is added dynamically it will be blocked." ).
				toString() );
		}
		// The uri is registered as blocked whether or not the folder exists yet.
		dataStoreConnection.addBlockedFolder( uri );
	}

	/**
	 * Parses the stream, or returns the shared cached document if it was read
	 * within the refresh interval.
	 */
	private synchronized Document getConfigDocument( InputStream in ) throws IOException {
		Document document = null;
		// Parses when more than 600000 ms have passed or the filename differs. With lastRead at 0
		// the elapsed time equals the current epoch milliseconds, far above the interval, so the
		// file is always parsed.
		if(( System.currentTimeMillis() - lastRead ) > CONFIGDOCUMENT_CACHE_REFRESH_INTERVAL || !configFilename.equals( cachedConfigFilename ) ) {
			SAXBuilder saxBuilder = new SAXBuilder();
			// Turns off external general and parameter entities, so the parser does not load
			// content that the document references from outside.
			saxBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			saxBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			try {
				// A JDOMException is wrapped in a DataStoreException; the cache fields are left
				// untouched, so a later call parses again.
				document = saxBuilder.build( in );
			} catch( JDOMException jdome ) {
				LOG.error( "Error building JDOM", jdome );
				throw new DataStoreException( "Failed to read xml configuration file.", jdome );
			} finally {
				// The stream is closed whether the parse succeeds or fails.
				in.close();
			}
			cachedConfigDocument = document;
			cachedConfigFilename = configFilename;
			// The timestamp is taken after the parse, so the ten-minute window starts when the
			// document is ready.
			lastRead = System.currentTimeMillis();
			if( LOG.isDebugEnabled() ) {
				LOG.debug( "Built JDOM from stream." );
			}
		} else {
			if( LOG.isDebugEnabled() ) {
				LOG.debug( "Took JDOM from cache." );
			}
			// On this path the stream is not read; the caller closes it.
			document = cachedConfigDocument;
		}
		return document;
	}

	private void buildAggregateFolders( Element rootElement ) throws IOException {
		List aggregateFolders = rootElement.getChildren( AGGREGATE_FOLDER_ELEMENT_NAME );
		for( int i=0; i<aggregateFolders.size(); i++ ) {
			Element aggregateFolderElement = (Element)aggregateFolders.get( i );
			buildAggregateFolder(  aggregateFolderElement );
		}
	}

	private void buildAggregateFolder( Element aggregateFolderElement ) throws IOException {
		// The name, uri and wrapped-folders elements are checked in that order. The first missing
		// one throws before addFolder, so nothing from this element is registered, while aggregate
		// folders built earlier stay registered.
		AggregateDataFolder dataFolder = new AggregateDataFolder();
		String name = aggregateFolderElement.getChildTextTrim( NAME_ELEMENT_NAME );
		if( name == null || "".equals( name ) ) {
			throw new DataStoreException( "Bad configuration. Element name of aggregate-folder is missing." );
		}

		dataFolder.setName( name );

		if( LOG.isDebugEnabled() ) {
			LOG.debug( new StringBuffer( "Building aggregate folder " ).append( name ).append( " ..." ).toString() );
		}

		String uri = aggregateFolderElement.getChildTextTrim( URI_ELEMENT_NAME );
		if( uri == null || "".equals( uri ) ) {
			throw new DataStoreException( "Bad configuration. Element uri of aggregate-folder is missing." );
		}
		dataFolder.setUriName( uri );
		if( LOG.isDebugEnabled() ) {
			LOG.debug( new StringBuffer( "Set uri to " ).append( uri ).toString() );
		}

		Element wrappedFoldersElement = aggregateFolderElement.getChild( WRAPPED_FOLDERS_ELEMENT_NAME );
		if( wrappedFoldersElement == null ) {
			throw new DataStoreException( "Bad configuration. Element wrapped-folders of aggregate-folder is missing." );
		}
		// An empty wrapped-folders element gives a zero-length array.
		List wrappedFoldersElements = wrappedFoldersElement.getChildren( WRAPPED_FOLDER_ELEMENT_NAME );
		DataFolder [] wrappedDataFolders = new DataFolder[ wrappedFoldersElements.size() ];
		if( LOG.isDebugEnabled() ) {
			LOG.debug(  new StringBuffer( "Building " ).append( wrappedDataFolders.length ).
				append( " wrapped folder(s) ..." ).
				toString() );
		}

		// buildWrappedFolder registers the pattern and returns the uri, which the wrapped
		// connection resolves to a folder. The array keeps the document order.
		for( int i=0; i<wrappedFoldersElements.size(); i++ ) {
			Element wrappedFolderElement = (Element)wrappedFoldersElements.get( i );
			wrappedDataFolders[ i ] =
				dataStoreConnection.getWrappedDataStoreConnection().getFolder(
					buildWrappedFolder(
						wrappedFolderElement,
						dataFolder
					)
				);
		}

		dataFolder.setWrappedDataFolders( wrappedDataFolders );

		// The folder is added only once its wrapped folders and patterns are complete.
		dataStoreConnection.addFolder( dataFolder );

		if( LOG.isDebugEnabled() ) {
			LOG.debug(  new StringBuffer( "Added aggregate folder " ).append( name ).
				append( " to datastoreconnection " ).
				append( dataStoreConnection.getURL() ).
				toString() );
		}
	}

	/**
	 * Registers the pattern of the wrapped folder with the aggregate folder.
	 * @return the uri of the wrapped folder
	 */
	private String buildWrappedFolder(
		Element wrappedFolderElement,
		AggregateDataFolder dataFolder
	) throws DataStoreException {
		// The uri, then the pattern element, then its class attribute are required; the first one
		// missing throws.
		String uri = wrappedFolderElement.getChildTextTrim( URI_ELEMENT_NAME );
		if( uri == null || "".equals( uri ) ) {
			throw new DataStoreException( "Bad configuration. Element uri of wrapped-folder is missing." );
		}

		if( LOG.isDebugEnabled() ) {
			LOG.debug(  new StringBuffer( "Building wrapped folder " ).
				append( uri ).
				append( " ..." ).
				toString() );
		}

		Element pattern = wrappedFolderElement.getChild( PATTERN_ELEMENT_NAME );
		if( pattern == null ) {
			throw new DataStoreException( "Bad configuration. Element pattern of wrapped-folder is missing." );
		}
		String classname = pattern.getAttributeValue( CLASS_ATTRIBUTE_NAME );
		if( classname == null || "".equals( classname ) ) {
			throw new DataStoreException( "Bad configuration. Attribute class of pattern is missing." );
		}
		try {
			// The class needs a no-argument constructor. A failure to load or create it, or a
			// class that is not a DataElementPattern, ends up wrapped as "Failed to instantiate
			// pattern."; a DataStoreException from readExternal is rethrown unchanged.
			DataElementPattern dataElementPattern =
				(DataElementPattern)Class.forName( classname ).newInstance();
			if( LOG.isDebugEnabled() ) {
				LOG.debug( new StringBuffer( "Instantiated pattern " ).append( classname ).toString() );
			}
			// The uri links the pattern to its wrapped folder; addAggregateFolders uses it to
			// write each pattern under the matching wrapped-folder.
			dataElementPattern.setDataFolderURI( uri );
			// Only patterns implementing JDOMExternizable read extra settings from the pattern
			// element.
			if( dataElementPattern instanceof JDOMExternizable ) {
				((JDOMExternizable)dataElementPattern).readExternal( pattern );
			}
			dataFolder.getDataElementSplitter().addPattern( dataElementPattern );
		} catch( DataStoreException dse ) {
			throw dse;
		} catch( Exception e ) {
			throw new DataStoreException( "Failed to instantiate pattern.", e );
		}

		return uri;
	}

	public void write() throws IOException {
		if( !isWritable() ) {
			throw new IOException( "This configuration is not writable" );
		}
		// The document is built from the connection's current folders, not from the cached
		// document.
		Document document = new Document();
		Comment comment = new Comment( new StringBuffer( "Automatically generated configuration. Date: ").append( new Date() ).toString() );
		document.addContent( comment );
		Element rootElement = new Element( ROOT_ELEMENT_NAME );
		document.setRootElement( rootElement );
		// Elements are written in the same order configure reads them: aggregate folders first,
		// then blocked folders.
		addAggregateFolders( rootElement );
		addBlockedFolders( rootElement );
		// Output uses line breaks and a three-space indent.
		XMLOutputter xmlOutputter = new XMLOutputter();
		xmlOutputter.setNewlines( true );
		xmlOutputter.setIndent( "   " );
		FileOutputStream out = null;
		try {
			// Overwrites the file at configFilename.
			out = new FileOutputStream( configFilename );
			xmlOutputter.output( document, out );
			// Runs only after a successful output, so the next configure parses the new file
			// instead of the cached document.
			lastRead = 0;
		} finally {
			if( out != null ) {
				try {
					out.close();
				} catch( IOException ioe ) {
					;
				}
			}
		}
	}

	private void addAggregateFolders( Element rootElement ) throws IOException {
		DataSetIterator aggregateFolders = dataStoreConnection.getAggregateFolders();
		while( aggregateFolders.hasNext() ) {
			AggregateDataFolder dataFolder = (AggregateDataFolder)aggregateFolders.next();

			// Produces the same name and uri children that buildAggregateFolder requires.
			Element uriElement = new Element( URI_ELEMENT_NAME );
			uriElement.setText( dataFolder.getURIName() );
			Element nameElement = new Element( NAME_ELEMENT_NAME );
			nameElement.setText( dataFolder.getName() );
			Element aggregateFolderElement = new Element( AGGREGATE_FOLDER_ELEMENT_NAME );
			aggregateFolderElement.addContent( nameElement );
			aggregateFolderElement.addContent( uriElement );


			Element wrappedFoldersElement = new Element( WRAPPED_FOLDERS_ELEMENT_NAME );
			DataFolder [] wrappedDataFolders = dataFolder.getWrappedDataFolders();
			for( int i=0; i<wrappedDataFolders.length; i++ ) {
				DataFolder wrappedDataFolder = wrappedDataFolders[ i ];
				Element wrappedFolderElement = new Element( WRAPPED_FOLDER_ELEMENT_NAME );
				Element wrappedFolderURIElement = new Element( URI_ELEMENT_NAME );
				wrappedFolderURIElement.setText( wrappedDataFolder.getURIName() );
				wrappedFolderElement.addContent( wrappedFolderURIElement );
				// Every pattern of the splitter is checked for each wrapped folder. For example,
				// two wrapped folders and three patterns give six comparisons, and each pattern is
				// written under the folder whose URI name equals its data folder URI.
				DataElementPattern [] dataElementPatterns = dataFolder.getDataElementSplitter().getPatterns();
				for( int j=0; j<dataElementPatterns.length; j++ ) {
					DataElementPattern pattern = dataElementPatterns[ j ];
					if( pattern.getDataFolderURI().equals( wrappedDataFolder.getURIName() ) ) {
						Element  patternElement = new Element( PATTERN_ELEMENT_NAME );
						patternElement.setAttribute( CLASS_ATTRIBUTE_NAME, pattern.getClass().getName() );
						if( pattern instanceof JDOMExternizable ) {
							((JDOMExternizable)pattern).writeExternal( patternElement );
						}
						wrappedFolderElement.addContent( patternElement );
					}
				}
				wrappedFoldersElement.addContent( wrappedFolderElement );
			}
			aggregateFolderElement.addContent( wrappedFoldersElement );
			rootElement.addContent( aggregateFolderElement );
		}
	}

	private void addBlockedFolders( Element rootElement ) throws IOException {
		DataSetIterator blockedFolders = dataStoreConnection.getBlockedFolders();
		while( blockedFolders.hasNext() ) {
			// A blocked folder is written only by its URI name, which is what
			// configureBlockedFolder reads back.
			DataFolder dataFolder = (DataFolder)blockedFolders.next();
			Element uriElement = new Element( URI_ELEMENT_NAME );
			uriElement.setText( dataFolder.getURIName() );
			Element blockedFolderElement = new Element( BLOCKED_FOLDER_ELEMENT_NAME );
			blockedFolderElement.addContent( uriElement );
			rootElement.addContent( blockedFolderElement );
		}
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable( boolean writable ) {
		this.writable = writable;
	}

	/**
	 * Looks for the configuration in the classpath, then in the filesystem,
	 * then interprets the filename as URL.
	 */
	private InputStream openConfigurationStream( String configFilename ) throws IOException {
		// The leading slash resolves the name from the classpath root rather than relative to this
		// class's package.
		InputStream in = getClass().getResourceAsStream( new StringBuffer( "/" ).append( configFilename ).toString() );
		if( in == null ) {
			LOG.info( new StringBuffer( "Failed to find file " ).append( configFilename ).append( " in classpath. Will search in filesystem ..." ).toString() );
			try {
				in = new FileInputStream( configFilename );
				// Only a filesystem source sets writable; classpath and URL sources leave it
				// unchanged.
				writable = true;
				if( LOG.isDebugEnabled() ) {
					try {
						LOG.debug( new StringBuffer( "Opened config file " ).append( new File( configFilename ).getCanonicalFile().toURL() ).toString() );
					} catch( IOException e ) {
						LOG.debug( new StringBuffer( "Opened config file " ).append( configFilename ).toString() );
					}
				}
			} catch( FileNotFoundException fofe ) {
				LOG.info( new StringBuffer( "Failed to find file " ).append( configFilename ).append( " Will try to interpret filename as URL ..." ).toString() );
				URL url;
				try {
					// A malformed URL raises an IOException subclass, so it is logged and rethrown
					// by the catch below, the same as a failed open.
					url = new URL( configFilename );
					in = url.openStream();
					if( LOG.isDebugEnabled() ) {
						LOG.debug( new StringBuffer( "Opened config file " ).append( configFilename ).toString() );
					}
				} catch( IOException e ) {
					LOG.error( new StringBuffer( "Failed to read configuration " ).append( configFilename ).toString(), e );
					throw e;
				}
			}
		} else if( LOG.isDebugEnabled() ) {
			LOG.debug( new StringBuffer( "Opened config file from " ).append( getClass().getResource( new StringBuffer( "/" ).append( configFilename ).toString() ) ).toString() );
		}
		in = new BufferedInputStream( in );
		return in;
	}
}
