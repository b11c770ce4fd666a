/*
 * Renders a node tree as indented text for debugging. printFS writes each node as "o : name", then
 * its aliases, then its interfaces sorted by class name. It then writes the other members of the
 * node's SystemNodeGroup with their interfaces, and recurses into the children with two more
 * spaces of indent. An interface line can carry a single-line or wrapped summary from a Summariser
 * registered for that exact class; classes without one print only their name.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ICablePart;
import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SystemNodeDumper {
	public static void printFS(StringBuilder buff, String indent, ISystemNode root){
		buff.append(indent+"o : "+root.getName()+"\n");
		indent+="  ";

		// Print all aliases.
		{
      final List<String> aliases = root.getAliases();
			if (!aliases.isEmpty()) {
				buff.append(indent).append("(alias \"");
				for(final String alias: aliases)
					buff.append(alias).append("\", \"");
				// Each alias is followed by `", "`; cutting the last three characters leaves
				// `(alias "x", "y"` for aliases x and y, before the closing parenthesis is added.
				buff.setLength(buff.length() - 3);
				buff.append(")\n");
			}
		}

		printInterfaces(buff,indent,root);

		// We also want to print the non-dominant nodes
		final SystemNodeGroup sng = root.getInterface(SystemNodeGroup.class, IInterfaceContext.Route.THIS);
        if(sng!=null){
            for(final ISystemNode gn:sng.getNodes()){
                if(gn==root)continue;
                buff.append(indent+"= "+gn.getPath()+"\n");
                printInterfaces(buff,indent+"  ",gn);
            }
        }

				for(final ISystemNode c:root.getChildren()){
					printFS(buff,indent,c);
				}
	}

	private static void printInterfaces(StringBuilder sb, String indent,ISystemNode n){
		// Sort the interfaces by name
		final Set<Class> availableInterfaces = new TreeSet<Class>(new Comparator<Class>() {
			@Override
			public int compare(Class arg0, Class arg1) {
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		availableInterfaces.addAll(n.getAvailableInterfaces());
		for(final Class<?> c:availableInterfaces){
			// The group appears through its member nodes in printFS rather than as an interface
			// line.
			if(c==SystemNodeGroup.class)continue;
			sb.append(indent).append("+ ").append(c.getName());
			appendSummary(sb, indent, n, c);
			sb.append("\n");
		}
	}

	private static <T> void appendSummary(StringBuilder sb, String indent, ISystemNode n, Class<T> clazz) {
		// Summarisers are looked up by exact class, so a subclass or an implementing class gets
		// none unless it is registered itself. addSummariser pairs each class with a summariser of
		// the same type, which keeps this cast consistent.
		final Summariser<T> summariser = (Summariser<T>)summarisers.get(clazz);
		if(summariser == null)return;
		final T object = n.getInterface(clazz, IInterfaceContext.Route.THIS);
		if(object == null)return;
		String summary = summariser.getSummary(n, object);
		if(summary==null)return;
		summary = summary.trim();
		if(summary.length() == 0)return;
		// A summary with a line break, or of 80 characters or more, starts on a new line, and each
		// run of CR/LF becomes a new line indented eight spaces beyond the current indent.
		if(summary.contains("\n")||summary.length()>=80){
      final String prefix = "\n        " + indent;
			summary = prefix + summary.replaceAll("[\r\n]+", prefix);
		}
		sb.append(' ').append(summary);
	}
	/**
	 * Declared above the static block so that it is initialised before the block fills it.
	 */
	private final static Map<Class<?>,Summariser<?>> summarisers = new HashMap<Class<?>,Summariser<?>>();
	static{
		addSummariser(String.class, new Summariser<String>(){
			@Override
			public String getSummary(String string){
				return new StringBuilder("'").append(string).append("'").toString();
			}
		});

		addSummariser(IDebugMarker.class, new Summariser<IDebugMarker>(){
			@Override
			public String getSummary(IDebugMarker marker){
				StringBuilder sb = new StringBuilder();
				Map<IDebugMarker.InfoKey, String> info=marker.getDebugInformation();
				if(info!=null){
					// Keys appear in InfoKey declaration order, lower-cased, and only when they
					// have a value.
					for(IDebugMarker.InfoKey key:IDebugMarker.InfoKey.values()){
						String value = info.get(key);
						if(value!=null){
							sb.append(key.toString().toLowerCase()).append('=').append(value).append(',').append(' ');
						}
					}
				}
				Map<String, String> assign=marker.getDebugAssignments();
				if(assign!=null){
					for(Map.Entry<String, String> entry:assign.entrySet()){
						// Assignments are prefixed with '%' to set them apart from the info keys.
						sb.append('%').append(entry.getKey().toString()).append('=').append(entry.getValue()).append(',').append(' ');
					}
				}
				if(sb.length()>0) {
					// Drops the trailing ", " after the last entry.
					sb.setLength(sb.length() - 2);
				}
				return sb.toString();
			}
		});

		addSummariser(ISystemNode.class, new Summariser<ISystemNode>(){
			@Override
			public String getSummary(ISystemNode link){
				return new StringBuilder("->").append(link.getPath()).toString();
			}
		});
		addSummariser(SystemNodeBadger.class, new Summariser<SystemNodeBadger>(){
			@Override
			public String getSummary(ISystemNode node, SystemNodeBadger badger){
				return badger.dumpBadges(node);
			}
		});

		addSummariser(IDeviceConnection.class, new Summariser<IDeviceConnection>(){
			@Override
			public String getSummary(ISystemNode node, IDeviceConnection conn){
				StringBuilder sb = new StringBuilder();
				// With no properties the trailing space stays here, and appendSummary trims it.
				sb.append(conn.getType().toString()).append(' ');
				Map<IDevice.DeviceProperty, Object> props=conn.getProperties();
				if(props!=null&&!props.isEmpty()){
					for(Map.Entry<IDevice.DeviceProperty, Object> entry:props.entrySet()){
						sb.append(entry.getKey().toString()).append('=').append(entry.getValue()).append(',').append(' ');
					}
					sb.setLength(sb.length() - 2);
				}
				return sb.toString();
			}
		});

		addSummariser(ICablePart.class, new Summariser<ICablePart>(){
			@Override
			public String getSummary(ISystemNode node, ICablePart part){
				StringBuilder sb = new StringBuilder();
				String serial = part.getSerial();
				if(serial != null)
					sb.append(String.format("serial=%s,", serial));
				ICablePart.BoardTypeIds ids = part.getBoardTypeIds();
				if(ids != null)
					sb.append(String.format("ids=%s,", ids));
				if(sb.length()>0) {
					sb.setLength(sb.length() - 1);
					return sb.toString();
				}
				// Returns null when neither serial nor ids is set, so appendSummary prints no
				// summary.
				return null;
			}
		});
	}

	public static <T> void addSummariser(Class<T> clazz, Summariser<T> summariser){
		// A later registration for the same class replaces the earlier one.
		summarisers.put(clazz, summariser);
	}

	public static class Summariser<T>{
		/**
		 * Subclasses override one form: the two-argument one when they need the node, the
		 * one-argument one otherwise. If neither is overridden the summary is null and nothing is
		 * printed.
		 */
		public String getSummary(ISystemNode node, T object){
			return getSummary(object);
		}
		public String getSummary(T object){
			return null;
		}
	}
}
