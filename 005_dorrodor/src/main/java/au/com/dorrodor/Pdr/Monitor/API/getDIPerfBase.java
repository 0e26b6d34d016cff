package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;

import java.util.Date;

/**
 * base class for {@link getDIPerfDataAggregate} {@link getDIPerfDataRaw}
 *
 */
class getDIPerfBase
{

    /**
    * gets the predicate around the date part in the load /batcher sql
    * @param startDateTime
    * @param endDateTime
    * @param hasConf
    * @param theAlias
    * @param h
    * @return
    */
    public String getLoaderPredicate( Date startDateTime, Date endDateTime, boolean hasConf, String theAlias, DbHandler h )
    {
        // The returned text always starts with " and ", so it can only be appended after an
        // existing where condition.
        StringBuilder builder = new StringBuilder();

        if( hasConf )
        {
            //where has conf, is always interval_end_date
            builder.append( " and " );
            builder.append( theAlias );
            // Start is exclusive and end inclusive, so an interval ending exactly on the start
            // time belongs to the previous window.
            builder.append( ".INTERVAL_END_DATE > " );
            builder.append( h.getSqlDate( startDateTime ) );
            builder.append( " and " );
            builder.append( theAlias );
            builder.append( ".INTERVAL_END_DATE <= " );
            builder.append( h.getSqlDate( endDateTime ) );
        }
        else
        {
            //where has no conf, is always END_DATE
            builder.append( " and " );
            builder.append( theAlias );
            // BETWEEN includes both ends, unlike the configured branch, so a row ending exactly on
            // a boundary can appear in two adjacent windows.
            builder.append( ".END_DATE BETWEEN " );
            builder.append( h.getSqlDate( startDateTime ) );
            builder.append( " and " );
            builder.append( h.getSqlDate( endDateTime ) );
        }

        return builder.toString();
    }

}
