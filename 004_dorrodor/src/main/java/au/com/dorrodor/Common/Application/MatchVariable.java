package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Java.Util;

/**
 * Internal class to track tokenised variable references
 *
 */
class MatchVariable
    {
    public int StartIndex;
    public int EndIndex;
    public String VarText;
    public boolean Found;
    
    /**
     * Get the next instance of variable text within the supplied string's brackets
     * @param theText <String> The text to search
     * @param theStartPosition <int> The character position to start reading from.
     * @return <boolean> True of the next variable was found
     */
    public boolean getNextMatch(String theText, int theStartPosition)
        {
        int lBracketCount = 0;
        // The index fields and VarText keep their values from earlier calls, so read them only
        // when this returns true.
        Found = false;

        // Special case checking
        if (!Util.isBlank(theText))
            {
            // Parse through the input text from the specified start position looking for bracket boundaries
            for (int lPosIdx=theStartPosition; lPosIdx<theText.length(); lPosIdx++)
                {
                // If this is the start of a bracket match, remember it
                if (theText.charAt(lPosIdx)=='{')
                    {
                    // Check is this is the first match in the input string
                    if (!Found)
                        {
                        // Remember the beginning of the the first matching variable bracket pair
                        Found = true;
                        // StartIndex points just past the brace, e.g. "a{bc}" gives StartIndex 2
                        // and EndIndex 4, so VarText is "bc".
                        StartIndex = lPosIdx+1;
                        }

                    // Increase the bracket counter to be used to track the matching end bracket
                    lBracketCount++;
                    }

                // Check for end of this bracket
                else if (theText.charAt(lPosIdx)=='}')
                    {
                    // Reduce the bracket counter
                    lBracketCount--;

                    // Check this is the end of the current variable
                    if (lBracketCount==0)
                        {
                        EndIndex = lPosIdx;
                        // For empty braces "{}" VarText is not updated and keeps its previous
                        // value.
                        if (StartIndex < EndIndex)
                            {
                            // Extract the variable string
                            VarText = theText.substring(StartIndex, EndIndex);
                            }

                        // Stop searching for matches
                        break;
                        }
                    }
                }
            }

        // True can be returned without a closing brace, and EndIndex is then not set on this call.
        return Found;
        }
    }
