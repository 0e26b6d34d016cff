/*
 * Wraps the thread summary rows so they serialise as one list.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import java.util.ArrayList;
import java.util.List;

class appThreads
{
  List<appThread> threads = new ArrayList<appThread>();
}
