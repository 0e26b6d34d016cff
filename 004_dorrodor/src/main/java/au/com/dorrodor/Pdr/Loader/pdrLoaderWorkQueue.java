package au.com.dorrodor.Pdr.Loader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pdrLoaderWorkQueue
 * <p>
 * Maintains an object based work queue of units of work to tasks and provides
 * methods for adding, removing and selecting work.
 * </p>
 * Configuration
 * <p>
 * <li><code>FIFO</code> = First In First Out</li>
 * <li><code>LIFO</code> = Last In First Out</li>
 * </p>
 * <p>
 * Three qualities of work are implemented:
 * <li><code>High Priority (Data)</code> - highest priority units of work which load data into databases</li>
 * <li><code>High Priority (Other)</code> - high priority units of work which don't load data into databases</li>
 * <li><code>Low Priority</code> - trickle units of work.</li>
 * </p>
 */
public class pdrLoaderWorkQueue
{
    /**
     * The queue is an inner class because it has to be non-static.
     */
    @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
    private class WorkListQueue
    {
        private List<pdrLoaderTask> Tasks;
        // Provides a fast way to look up tasks by their local filename
        private Map<String, pdrLoaderTask> TasksMap;

        public WorkListQueue()
        {
            Tasks = new ArrayList<>();
            TasksMap = new HashMap<>();
        }

        private String getKey(final pdrLoaderTask theTask)
        {
            // Tasks are keyed by local filename only, so two tasks for files with the same name
            // count as duplicates even when their paths differ.
            return theTask.getLocalFile().getFilename();
        }

        public boolean has(final pdrLoaderTask theTask)
        {
            return TasksMap.containsKey(getKey(theTask));
        }

        public boolean add(final pdrLoaderTask theTask)
        {
            boolean result = false;
            // A duplicate key makes add do nothing and return false, so the first task queued for
            // a filename stays in place.
            if (!TasksMap.containsKey(getKey(theTask))) {
                TasksMap.put(getKey(theTask), theTask);
                Tasks.add(theTask);
                result = true;
            }

            return result;
        }

        public boolean add(final int theIndex, final pdrLoaderTask theTask)
        {
            boolean result = false;
            if (!TasksMap.containsKey(getKey(theTask))) {
                TasksMap.put(getKey(theTask), theTask);
                Tasks.add(theIndex, theTask);
                result = true;
            }

            return result;
        }

        public boolean remove(final pdrLoaderTask theTask)
        {
            boolean result = false;
            if (TasksMap.containsKey(getKey(theTask))) {
                TasksMap.remove(getKey(theTask));
                // List removal uses equals, and pdrLoaderTask does not override it, so the exact
                // same instance must be passed in. A different task object with the same filename
                // removes the map entry but leaves the list entry behind.
                Tasks.remove(theTask);
                result = true;
            }

            return result;
        }

        public boolean isEmpty()
        {
            return Tasks.isEmpty();
        }

        public int size()
        {
            return Tasks.size();
        }

        public List<pdrLoaderTask> getTasks() { return Tasks; }
    }
    private boolean itsFIFO;
    private WorkListQueue itsHighPriorityDataTasks;
    private WorkListQueue itsHighPriorityOtherTasks;
    private WorkListQueue itsLowPriorityTasks;

    public String getProcessOrder()
    {
        // Any order other than FIFO is reported as LIFO.
        return itsFIFO ? "FIFO" : "LIFO";
    }
    public void setFIFO(final boolean theFIFO)
    {
        itsFIFO = theFIFO;
    }
    /**
     * Default constructor. Creates all worklists.
     */
    public pdrLoaderWorkQueue()
    {
        itsFIFO = true;
        itsHighPriorityDataTasks = new WorkListQueue();
        itsHighPriorityOtherTasks = new WorkListQueue();
        itsLowPriorityTasks = new WorkListQueue();
    }
    /**
     * Checks if a unit of work is already somewhere in the work list queue
     *
     * @param theTask The task to looks for in the work queue
     * @return True if task already in work queue otherwise False.
     */
    public boolean hasTask(final pdrLoaderTask theTask)
    {
        return itsHighPriorityDataTasks.has(theTask) ||
               itsHighPriorityOtherTasks.has(theTask) ||
               itsLowPriorityTasks.has(theTask);
    }
    /**
     * Adds Task to the work queue.
     * Trickle tasks are put into the low priority worklist; other tasks go into the high priority
     * data worklist if their processor loads data, otherwise into the high priority other worklist.
     * Depending on the process order the task is either added to the end or beginning of worklist.
     *
     * @param theTask A pdrLoaderTask to be added to the work queue.
     */
    public void addTask(final pdrLoaderTask theTask)
    {
        WorkListQueue workListQueue = null;

        // Assign to correct work list queue
        if (theTask.getIsTrickle())
        {
            // Trickle status is checked first, so trickle tasks go to the low priority list
            // whatever their processor does.
            workListQueue = itsLowPriorityTasks;
        }
        else if (theTask.getProcessor().loadsData())
        {
            // The task must already have a processor here, otherwise a non-trickle task throws a
            // NullPointerException.
            workListQueue = itsHighPriorityDataTasks;
        }
        else
        {
            workListQueue = itsHighPriorityOtherTasks;
        }

        // Add task to top or bottom of work list queue depending on the process order
        if (itsFIFO)
        {
            // In FIFO mode the task is appended at the end; in LIFO mode it is inserted at index
            // 0, so the newest task comes first. Duplicates are ignored silently in both modes.
            workListQueue.add(theTask);
        }
        else
        {
            workListQueue.add(0, theTask);
        }
    }
    /**
     * Removes Task from the work queue.
     * The task is removed from the first worklist found to hold it.
     *
     * @param theTask A pdrLoaderTask to be removed from the work queue.
     */
    public void removeTask(final pdrLoaderTask theTask)
    {
        // Attempt to remove task from all work list queues
        if (itsHighPriorityDataTasks.remove(theTask)) return;
        if (itsHighPriorityOtherTasks.remove(theTask)) return;
        itsLowPriorityTasks.remove(theTask);
    }
    /**
     * Check if there is any task of work in any of the worklists of the work queue
     *
     * @return True if there is a task otherwise False
     */
    public boolean hasTasks()
    {
        return !(itsHighPriorityDataTasks.isEmpty() &&
                 itsHighPriorityOtherTasks.isEmpty() &&
                 itsLowPriorityTasks.isEmpty());
    }
    /**
     * Get total number of tasks of work in the high priority data and other worklists of the work queue
     *
     * @return The number of tasks of work in the high priority worklists of the work queue
     */
    public int getNoHighPriorityTasks()
    {
        return itsHighPriorityDataTasks.size() + itsHighPriorityOtherTasks.size();
    }
    /**
     * Get total number of tasks of work in the low priority worklist
     *
     * @return The number of tasks of work in low priority worklist of the work queue
     */
    public int getNoLowPriorityTasks()
    {
        return itsLowPriorityTasks.size();
    }
    /**
     * Get copy of list of tasks from all work queues
     *
     * @return The list of tasks
     */
    public List<pdrLoaderTask> getTasks()
    {
        // The copy keeps priority order: data tasks, then other high priority tasks, then low
        // priority tasks.
        List<pdrLoaderTask> tasks = new ArrayList<>();
        tasks.addAll(itsHighPriorityDataTasks.getTasks());
        tasks.addAll(itsHighPriorityOtherTasks.getTasks());
        tasks.addAll(itsLowPriorityTasks.getTasks());
        return tasks;
    }
}
