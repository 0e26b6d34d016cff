/*
 * Holds the single registry of live batcher handlers, keyed by each handler's getId value, which
 * the Quartz job uses to find the handler it fires.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerManager
{
  private pdrBatcherHandlerManager()
  {
  }

  //---------------------------------------------------
  // singleton pattern - Bill Pugh Singleton Pattern
  //---------------------------------------------------

  private static class SingletonHolder
  {
    private static pdrBatcherHandlerManager instance = new pdrBatcherHandlerManager();
  }

  public static pdrBatcherHandlerManager getInstance()
  {
    return SingletonHolder.instance;
  }
  
  public void registerHandler( pdrBatcherHandlerInt theHandler )
  {
    // A second handler with the same id replaces the first.
    itsSources.put( theHandler.getId(), theHandler );
  }
  
  public boolean handlerExists( int theId )
  {
    return( itsSources.containsKey( theId ) );
  }
  
  public pdrBatcherHandlerInt getHandler( int theId ) throws Exception
  {
    pdrBatcherHandlerInt result;
    
    result = itsSources.get( theId );
    
    if( result == null )
    {
      // Unknown ids throw rather than returning null.
      throw new Exception( "Invalid pdrBatcher handler ID " + theId );
    }
    
    return( result );
  }
  
  public Collection<pdrBatcherHandlerInt> getHandlers()
  {
    // This is the map's live values view, not a copy, so later registrations appear in it.
    return( itsSources.values() );
  }
  
  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerManager.class );
  
  private Map<Integer, pdrBatcherHandlerInt> itsSources = new HashMap<Integer, pdrBatcherHandlerInt>();
}
