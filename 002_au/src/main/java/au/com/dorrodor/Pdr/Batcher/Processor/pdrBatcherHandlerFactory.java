/*
 * Maps operation names to handler classes and builds a new handler for a config by reflection. One
 * shared instance is created on the first getInstance call. Its constructor registers the built-in
 * operations under upper-cased keys. getProcessor upper-cases the config's Operation, looks up the
 * class and calls that class's constructor that takes a single pdrBatcherHandlerConfig. More
 * operations can be added later through registorProcessor, which writes into the same plain
 * HashMap.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Pdr.Batcher.Processor.IDX.pdrBatcherHandlerIDXReceive;
import au.com.dorrodor.Pdr.Batcher.Processor.IDX.pdrBatcherHandlerIDXSend;
import au.com.dorrodor.Pdr.Batcher.Processor.aseXML.pdrBatcherHandlerAseXMLProcessAck;
import au.com.dorrodor.Pdr.Batcher.Processor.aseXML.pdrBatcherHandlerAseXMLReceiveAPI;
import au.com.dorrodor.Pdr.Batcher.Processor.aseXML.pdrBatcherHandlerAseXMLReceiveFTP;
import au.com.dorrodor.Pdr.Batcher.Processor.aseXML.pdrBatcherHandlerAseXMLSendAPI;
import au.com.dorrodor.Pdr.Batcher.Processor.aseXML.pdrBatcherHandlerAseXMLSendFTP;

import java.util.HashMap;
import java.util.Map;

public class pdrBatcherHandlerFactory {
	private Map<String, Class<? extends pdrBatcherHandlerInt>> itsProcessors;

	private static class SingletonHolder {
		/**
		 * The nested holder class is initialised by the JVM only on first access, so the factory
		 * and its default registrations are built once, when getInstance is first called.
		 */
		private static pdrBatcherHandlerFactory instance = new pdrBatcherHandlerFactory();
	}

	private pdrBatcherHandlerFactory() {
		itsProcessors = new HashMap<String, Class<? extends pdrBatcherHandlerInt>>();
		
		// Register default processors
		registorProcessor("CONSUMER", pdrBatcherHandlerConsumer.class);
		registorProcessor("CONSUMER_CACHE", pdrBatcherHandlerConsumerCache.class);
		registorProcessor("CONSUMER_RO", pdrBatcherHandlerConsumerReadOnly.class);
		registorProcessor("PURGE", pdrBatcherHandlerPurge.class);
		registorProcessor("SYNCHRONISE", pdrBatcherHandlerSynchronise.class);
		registorProcessor("ASEXML_SEND_FTP", pdrBatcherHandlerAseXMLSendFTP.class);
		registorProcessor("ASEXML_RECEIVE_FTP", pdrBatcherHandlerAseXMLReceiveFTP.class);
		registorProcessor("ASEXML_SEND_API", pdrBatcherHandlerAseXMLSendAPI.class);
		registorProcessor("ASEXML_RECEIVE_API", pdrBatcherHandlerAseXMLReceiveAPI.class);
		registorProcessor("ASEXML_PROCESS_ACK", pdrBatcherHandlerAseXMLProcessAck.class);
		registorProcessor("IDX_SEND", pdrBatcherHandlerIDXSend.class);
		registorProcessor("IDX_RECEIVE", pdrBatcherHandlerIDXReceive.class);
	}

	public static pdrBatcherHandlerFactory getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Keys are upper-cased, so "consumer" and "CONSUMER" name the same entry. Registering a name
	 * again replaces the earlier class. A null name throws NullPointerException.
	 */
	public void registorProcessor(String theProcessor, Class<? extends pdrBatcherHandlerInt> theHandler) {
		itsProcessors.put(theProcessor.toUpperCase(), theHandler);
	}
	
	public pdrBatcherHandlerInt getProcessor(pdrBatcherHandlerConfig theConfig) throws Exception {
		pdrBatcherHandlerInt p = null;
		
		// The lookup is case-insensitive because keys were upper-cased on registration. A null
		// Operation throws NullPointerException before the map is read.
		Class<? extends pdrBatcherHandlerInt> c = itsProcessors.get(theConfig.Operation.toUpperCase());
		if (c == null) {
			throw new Exception("Invalid batcher mode " + theConfig.Operation);
		}
		
		// Each call returns a fresh handler. The class must have a public constructor taking
		// pdrBatcherHandlerConfig, otherwise NoSuchMethodException is thrown. An exception thrown
		// inside the constructor arrives wrapped in InvocationTargetException.
		return c.getConstructor(pdrBatcherHandlerConfig.class).newInstance(theConfig);
	}
}
