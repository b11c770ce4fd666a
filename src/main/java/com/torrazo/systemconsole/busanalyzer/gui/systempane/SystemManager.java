/*
 * Polls the bus analyzer manager for captured results and hands them to the node tree. A single
 * instance is made through createSystemManager and kept in a static field. While capture or
 * tracing runs, a 100 ms Swing timer calls updateData. updateData picks a time window, fetches
 * that slice from the data provider, stores each checked leaf's provider results on the leaf and
 * clears unchecked ones. It then fires "checked" or "data" to NodeManager, which it registers as a
 * listener. Trace control bar callbacks are forwarded to the manager and also start or stop the
 * timer.
 */
package com.torrazo.systemconsole.busanalyzer.gui.systempane;

import com.torrazo.systemconsole.busanalyzer.IBusAnalyzerManager;
import com.torrazo.systemconsole.busanalyzer.IDataProvider;
import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.busanalyzer.IResultCollection;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;
import javax.swing.event.SwingPropertyChangeSupport;

public class SystemManager implements PropertyChangeListener, TraceControlBar.ITraceControlBarCallbacks {
    /**
     * Set by the constructor, so getSystemManager returns null until createSystemManager has run,
     * and a later call replaces the instance.
     */
    private static SystemManager systemManager;
    private static boolean isSimulationMode = true;

    private final NodeManager nodeManager;
    private final IBusAnalyzerManager manager;
    private final SwingPropertyChangeSupport propertySupport = new SwingPropertyChangeSupport(this);
    private Timer timer;

    private SystemManager(IBusAnalyzerManager manager) {
        systemManager = this;
        this.manager = manager;

        nodeManager = NodeManager.getNodeManager();
        nodeManager.addPropertyChangeListener(this);

        // The timer fires on the event dispatch thread but is not started here; it starts on an
        // "action" event while the node runs, or on a RUNNING trace state.
        timer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateData();
            }
        });

        propertySupport.addPropertyChangeListener(nodeManager);
    }

    /**
     * A null manager (simulation mode) or a missing data provider leaves every node unchanged.
     */
    private void updateData() {
        if (manager == null)
            return;
        IDataProvider dataProvider = manager.getDataProvider();
        if (dataProvider == null)
            return;

        long startTime = manager.getStartTime();
        long endTime = manager.getStopTime();

        // If either time is negative, both become zero, so the window collapses to the start.
        if (endTime < 0 || startTime < 0) {
            startTime = 0;
            endTime = 0;
        }
        nodeManager.setPicosecondsStartEndEventTimestamp(startTime, endTime);

        long sliceOffset = nodeManager.getMillisecondsSliceOffset();
        long sliceRange = NodeManager.convertMillisecondsToPicoseconds(
            nodeManager.getMillisecondsSliceRange());

        long sliceEndTime;
        long sliceStartTime;
        // An offset of -1 follows the newest data, so the window ends at the stop time. For
        // example, endTime 5000 and range 2000 give 3000 to 5000, clamped at zero. Otherwise the
        // offset is converted from milliseconds to picoseconds and counted from the capture start.
        if (sliceOffset == -1) {
            sliceEndTime = endTime;
            sliceStartTime = endTime - sliceRange;
            if (sliceStartTime < 0)
                sliceStartTime = 0;
        } else {
            sliceOffset = NodeManager.convertMillisecondsToPicoseconds((int) sliceOffset);
            sliceStartTime = sliceOffset + startTime;
            sliceEndTime = sliceStartTime + sliceRange;
            if (sliceStartTime < 0)
                sliceStartTime = 0;
        }

        IResultCollection res = dataProvider.getResultSlice(sliceStartTime, sliceEndTime);

        boolean dataUpdated = false, treeUpdated = false;
        // dataUpdated is set only when a checked leaf gets a non-empty map. treeUpdated is set
        // whenever a leaf's map changes between null and non-null or changes its key count.
        for (CheckableNode node : nodeManager.getRoot().getLeaves()) {
            Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> oldResults = node.getProviderResults();
            if (node.isChecked()) {
                Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> providerResults = res.getResultsForProvider(node.getProvider());
                node.setProviderResults(providerResults);
                if (providerResults != null && providerResults.size() != 0)
                    dataUpdated = true;
            }
            else
                node.setProviderResults(null);

            Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> newResults = node.getProviderResults();
            if (!isResultsEqual(oldResults, newResults))
                treeUpdated = true;
        }

        // At most one event is fired per call, and a tree change takes precedence over a plain
        // data change.
        if (treeUpdated) {
            // Old and new values differ, so SwingPropertyChangeSupport never drops the event as
            // unchanged.
            propertySupport.firePropertyChange("checked", true, false);
        } else if (dataUpdated) {
            propertySupport.firePropertyChange("data", true, false);
        }
    }

    /**
     * Returns true if both maps are null, or both are non-null and have the
     * same number of keys.
     *
     * @param oldResults
     * @param newResults
     * @return
     */
    private boolean isResultsEqual(Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> oldResults,
        Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> newResults)
    {
        if (oldResults == null && newResults == null)
            return true;
        else if (oldResults == null || newResults == null)
            return false;

        Set<ITraceDecoder.ITraceDecodeKey> oldKeys = oldResults.keySet();
        Set<ITraceDecoder.ITraceDecodeKey> newKeys = newResults.keySet();

        // Only key counts are compared, so maps with different keys of equal number count as
        // equal.
        return oldKeys.size() == newKeys.size();
    }

    public static SystemManager getSystemManager() {
        return systemManager;
    }

    public static boolean isSimulationMode() {
        return isSimulationMode;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // "action" starts or stops polling to match the node's running state. "range" refreshes at
        // once only when stopped, because the running timer picks up the new range on its next
        // tick.
        if (evt.getPropertyName().equals("action")) {
            if (nodeManager.isNodeRunning())
                timer.start();
            else
                timer.stop();
        }
        else if (evt.getPropertyName().equals("range")) {
            // Only update the data if we are stopped. When running, the timer
            // event will update the data.
            if (!nodeManager.isNodeRunning())
                updateData();
        }
    }

    public static void createSystemManager(IBusAnalyzerManager manager)
    {
        // A null manager means simulation mode; only startCapture, stopCapture and data updates
        // check for null, so the other manager calls need a real manager.
        isSimulationMode = manager == null;

        new SystemManager(manager);
    }

    void startCapture()
    {
        if (manager != null)
            manager.startCapture();
    }

    void stopCapture()
    {
        if (manager != null)
            manager.stopCapture();
    }

    public List<String> getMetricCategories()
    {
		// Without a key group manager this gives an empty list; getMetricsForCategory makes no
		// such check.
		if (manager.getKeyGroupManager() == null)
			return Collections.emptyList();
        return manager.getKeyGroupManager().getGroupNames();
    }

    public List<String> getMetricsForCategory(String category)
    {
        return manager.getKeyGroupManager().getGroup(category);
    }

	@Override
	public void selectNodeForTrace(ISystemNode node) {
		manager.selectNodeForTrace(node);
	}

	@Override
	public void traceStateChanged(TraceState state) {
		manager.traceStateChanged(state);
		// Only the RUNNING state keeps the timer going; every other state stops polling.
		if (state.equals(TraceState.RUNNING))
			timer.start();
		else
			timer.stop();
		setNodesTraceState(state);
	}

	private void setNodesTraceState(TraceState state) {
		for (CheckableNode node : nodeManager.getCheckedLeaves()) {
			node.setTraceState(state);
		}
		// Fired once, after every checked leaf has taken the new state.
		propertySupport.firePropertyChange("state", true, false);
	}
}
