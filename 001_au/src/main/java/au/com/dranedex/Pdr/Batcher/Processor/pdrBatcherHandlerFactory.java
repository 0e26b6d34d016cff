/*
 * Maps batcher mode names to handler classes and builds a handler for a given mode by reflection.
 * The single instance registers the nine built-in modes when first created. registorProcessor can
 * add or replace entries afterwards, and getProcessor looks a mode up, stamps it into the config's
 * Operation field and calls the class's config-taking constructor.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerFactory
{
  // private constructor to prevent direct instantiation;
  // only allow the getInstance() method to create, therefore enforcing singleton
  private pdrBatcherHandlerFactory()
  {
    // register all default processors into the factory;
    registorProcessor( "CONSUMER", pdrBatcherHandlerConsumer.class );
    registorProcessor( "CONSUMER_CACHE", pdrBatcherHandlerConsumerCache.class );
    registorProcessor( "CONSUMER_RO", pdrBatcherHandlerConsumerReadOnly.class );
    registorProcessor( "PURGE", pdrBatcherHandlerPurge.class );
    registorProcessor( "SYNCHRONISE", pdrBatcherHandlerSynchronise.class );
    registorProcessor( "ASEXML_SEND_FTP", pdrBatcherHandlerAseXMLSendFTP.class );
    registorProcessor( "ASEXML_RECEIVE_FTP", pdrBatcherHandlerAseXMLReceiveFTP.class );
    registorProcessor( "ASEXML_SEND_API", pdrBatcherHandlerAseXMLSendAPI.class );
    registorProcessor( "ASEXML_RECEIVE_API", pdrBatcherHandlerAseXMLReceiveAPI.class );
  }

  //---------------------------------------------------
  // singleton pattern - Bill Pugh Singleton Pattern
  //---------------------------------------------------

  private static class SingletonHolder
  {
    private static pdrBatcherHandlerFactory instance = new pdrBatcherHandlerFactory();
  }

  public static pdrBatcherHandlerFactory getInstance()
  {
    return SingletonHolder.instance;
  }

  /**
   * Names are upper-cased on entry, so registering an existing name in any case replaces its
   * class.
   */
  public void registorProcessor( String theProcessor, Class theHandler )
  {
    itsProcessors.put( theProcessor.toUpperCase(), theHandler );
  }

  public pdrBatcherHandlerInt getProcessor( String theId, pdrBatcherHandlerConfig theConfig ) throws Exception
  {
    pdrBatcherHandlerInt result = null;
    Class                handler;
    Constructor          constructor;
    
    // The id is upper-cased for lookup, so mode names match in any case; an unknown id throws
    // instead of returning null.
    handler = itsProcessors.get( theId.toUpperCase() );
    
    if( handler == null )
    {
      throw new Exception( "Invalid batcher mode " + theId );
    }
    
    // populate the operation string in the config
    theConfig.Operation = theId;
    
    // instantiate appropriate handler object and pass it the configuration
    constructor = handler.getConstructor( new Class[] { pdrBatcherHandlerConfig.class } );
    // getConstructor finds only a public constructor taking exactly pdrBatcherHandlerConfig, so a
    // registered class without one fails here, and one not implementing pdrBatcherHandlerInt fails
    // the cast. Operation keeps theId in the caller's original case.
    result      = (pdrBatcherHandlerInt)constructor.newInstance( new Object[] { theConfig } );

    return( result );
  }
  
  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerFactory.class );
  
  private Map<String, Class> itsProcessors = new HashMap<String, Class>();
}
