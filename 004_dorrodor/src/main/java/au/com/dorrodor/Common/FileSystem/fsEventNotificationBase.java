/*
 * Fans events out to registered listeners, filtering each delivery through an optional
 * per-listener JEXL expression over the event's parameters. registerListener adds the listener and
 * compiles its binding into a map keyed by data source id. addNewFileEvent evaluates each stored
 * expression against the event and delivers the event to every listener that accepts it. Listeners
 * with no compiled expression receive every event. Subclasses supply start and stop.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class fsEventNotificationBase implements fsEventNotificationInt
{
  private static Logger logger = LoggerFactory.getLogger(fsEventNotificationBase.class);
    
  // Create a JEXL engine
  private static final JexlEngine JEXL_ENGINE = new JexlBuilder()
    .cache(512)
    .strict(true)
    .silent(false)
    .safe(false)
    .create();  
    
	private String itsEventSourceId;
	private String itsEventSourceScope;
  private List<fsEventListenerInt> itsListeners;
  /**
   * Keyed by data source id, so listeners sharing an id share whichever expression was compiled
   * last.
   */
  private Map<String, JexlExpression> itsListenerBindings;

	public fsEventNotificationBase(EventSourceConfigBase ec)
	{
		itsEventSourceId = ec.Name;
		itsEventSourceScope = ec.EventSourceScope;
    itsListeners = new ArrayList<fsEventListenerInt>();
    itsListenerBindings = new HashMap<String, JexlExpression>();
	}  
    
	@Override
	public String getEventSourceId()
	{
		return itsEventSourceId;
	}  
       
	@Override
	public String getEventSourceScope()
	{
		return itsEventSourceScope;
	}
    
  @Override
  public synchronized void registerListener(fsEventListenerInt theListener) throws ApplicationException 
  {
		Util_Logger.info(logger, "Registering listener [" + theListener.getEventConsumerId() + "] to event notification source [" + itsEventSourceId + "]");    
		// The listener is added before its binding is compiled, so if compilation fails it stays
		// registered with no expression and is treated as unbound, accepting every event.
		itsListeners.add(theListener);
		
		String eventBinding = theListener.getEventDataSourceBinding();
    if (!Util.isBlank(eventBinding))
		{
			try
			{
				Util_Logger.debug(logger,"Event binding for [" + theListener.getEventConsumerId() + "] is [" + theListener.getEventDataSourceBinding() + "]");    
				JexlExpression expression = JEXL_ENGINE.createExpression(theListener.getEventDataSourceBinding());
				// Replaces any expression already stored for this data source id.
				itsListenerBindings.put(theListener.getDataSourceId(), expression);
			}         
      catch (JexlException.Variable e) 
      {
          // This exception allows identification of undefined variables present in the expression  
          Util_Logger.error(logger, "Undefined variable '%s' in event binding for data source [%s]. Location: line %d, column %d",  
                  e.getVariable(), theListener.getDataSourceId(), e.getInfo().getLine(), e.getInfo().getColumn());  
      }  
			catch (JexlException.Property e) 
      {  
          // Handle undefined property  
          Util_Logger.error(logger, "Unresolvable property '%s' in event binding for data source [%s]. Location: line %d, column %d",  
                  e.getProperty(), theListener.getDataSourceId(), e.getInfo().getLine(), e.getInfo().getColumn());  
      }  
			catch (JexlException.Method e) 
      {  
          // Handle unresolvable method  
          Util_Logger.error(logger, "Unresolvable method '%s' in event binding for data source [%s]. Location: line %d, column %d",  
                  e.getMethod(), theListener.getDataSourceId(), e.getInfo().getLine(), e.getInfo().getColumn());  
      }  
			catch (JexlException.Parsing e) 
      {  
          // Handle parsing errors  
          Util_Logger.error(logger, "Parsing error in event binding for data source [%s] : %s",  
                  theListener.getDataSourceId(), e.getMessage());  
      }  
      catch (JexlException e) 
      {  
          // Handle other JEXL exceptions  
          Util_Logger.error(logger, "JEXL evaluation error in event binding for data source [%s] : %s",  
                  theListener.getDataSourceId(), e.getMessage());  
      } 

		}
  }
	
	public int getListenerCount()
	{
		return itsListeners.size();
	}

  @Override
  public void addNewFileEvent(fsEventData theEvent)
  {
		boolean eventAccepted = false;
    for (fsEventListenerInt listener : itsListeners) 
    {        
			boolean accepted = true;
			// No stored expression means the listener is unbound and takes the event.
			JexlExpression expression = itsListenerBindings.get(listener.getDataSourceId());
			if (expression != null)
			{
				accepted = false;
				// A fresh context per listener holds each event parameter as a variable;
				// MapContext lookups are case-sensitive, so the expression must spell a name as it
				// is stored in the event's map.
				MapContext context = new MapContext();  
				if (theEvent.getEventParameters() != null)
				{
					for (Map.Entry<String, String> parameter : theEvent.getEventParameters().entrySet())
					{
						context.set(parameter.getKey(), parameter.getValue()); 
						Util_Logger.debug(logger,"Adding JEXL context variable [" + parameter.getKey() + "] with value [" + parameter.getValue() + "]");    
					}
				}
	      // Example: the binding region == 'AU' accepts an event with region=AU and rejects
	      // region=NZ. With the strict engine, an event lacking region raises
	      // JexlException.Variable, which is logged and leaves accepted false.
	      try 
        {  
            // A null or non-Boolean result counts as rejected for this listener.
            accepted = Boolean.TRUE.equals(expression.evaluate(context));  
        }
        catch (JexlException.Variable e) 
        {
            // This exception allows identification of undefined variables present in the expression  
            Util_Logger.errorNoRaise(logger, "Undefined variable '%s' in event binding for data source [%s]. Location: line %d, column %d",  
                    e.getVariable(), listener.getDataSourceId(), e.getInfo().getLine(), e.getInfo().getColumn());  
        }  
        catch (JexlException.Property e) 
        {  
            // Handle undefined property  
            Util_Logger.errorNoRaise(logger, "Unresolvable property '%s' in event binding for data source [%s]. Location: line %d, column %d",  
                    e.getProperty(), listener.getDataSourceId(), e.getInfo().getLine(), e.getInfo().getColumn());  
        }  
        catch (JexlException.Method e) 
        {  
            // Handle unresolvable method  
            Util_Logger.errorNoRaise(logger, "Unresolvable method '%s' in event binding for data source [%s]. Location: line %d, column %d",  
                    e.getMethod(), listener.getDataSourceId(), e.getInfo().getLine(), e.getInfo().getColumn());  
        }  
        catch (JexlException.Parsing e) 
        {  
            // Handle parsing errors  
            Util_Logger.errorNoRaise(logger, "Parsing error in event binding for data source [%s] : %s",  
                  listener.getDataSourceId(), e.getMessage());  
        }  
        catch (JexlException e) 
        {  
            // Handle other JEXL exceptions  
            Util_Logger.errorNoRaise(logger, "JEXL evaluation error in event binding for data source [%s] : %s",  
                    listener.getDataSourceId(), e.getMessage());  
        } 				
			}
			Util_Logger.debug(logger,"Event [" + theEvent.getEventId() +  "] " + (accepted ? "accepted" : "rejected") + " in listener [" + listener.getDataSourceId() + "]");    

			if (accepted)
			{
	      // newEvent hands the event over before notifyNewEvent signals it, so the listener can
	      // find it when notified; the same event object goes to every accepting listener.
	      listener.newEvent(theEvent);
        listener.notifyNewEvent();
        eventAccepted = true;
			}
    }

		// Logged both when no listener is registered and when every binding rejected the event.
		if (!eventAccepted)
      Util_Logger.warning(logger, "No consumers registered for notifications from event source [" + theEvent.getEventSourceId() + "] for Event ID [" + theEvent.getEventId() + "]");   
	}  
}
