/*
 * Swing table model that lists transceiver debug links, one row per link, with alias, path,
 * transmitter channel and receiver channel columns, plus status colours and HTML tooltips. refresh
 * reads link service entries from the filesystem's services location and sorts them. It keeps the
 * matching link nodes in a parallel list and makes duplicate names unique. addLink builds a new
 * link node under design instances and registers a service entry for it, while remove deletes both
 * nodes for a row; both rely on links and linkServiceNodes sharing row order. getCellColor opens a
 * row's channels to derive a status colour, which getTooltip turns into text.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class LinkTableModel extends AbstractTableModel implements ITableTooltipProvider
{
   /**
    * Column positions index columnNames and select the branch in getValueAt and getTooltip, so
    * they must stay in step with that array.
    */
   static final int LINK_NAME_INDEX = 0;
   private static final int LINK_PATH_INDEX = 1;
   static final int CHANNEL_TX_INDEX = 2;
   static final int CHANNEL_RX_INDEX = 3;
   private static final int COLUMN_COUNT = 4;

   private String[] columnNames = new String[] { "Transceiver Link Alias", "Transceiver Link Path",
         "Transmitter Channel (Alias : Path)", "Receiver Channel (Alias : Path)" };
   /**
    * Link nodes in row order; entry i is the node reached from entry i of linkServiceNodes.
    */
   private ArrayList<ISystemNode> links;
   /**
    * Service entries in row order, parallel to links; remove drops the same index from both lists.
    */
   private List<ISystemNode> linkServiceNodes = new ArrayList<ISystemNode>();


   public LinkTableModel(ISystemFilesystem fileSystem)
   {
      this.fileSystem = fileSystem;

      links = new ArrayList<ISystemNode>();
      // Populates both lists at once, so the model has rows before any table asks for them.
      refresh();
   }

   /**
    * Rebuilds both lists from the filesystem and notifies listeners. When no link service node
    * exists, the previous rows are kept, but listeners are still notified.
    */
   void refresh()
   {
      Utilities.logFine("Refreshing link table model - BEGIN");
      ISystemNode linkServiceNode = fileSystem.getConnectionPoint(
            ISystemFilesystem.WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_LINK);
      if (linkServiceNode != null)
      {
         Utilities.logFine("Look under service node: " + linkServiceNode.getPath());

         // Reset here so that a service node without children gives an empty table instead of
         // reusing the old list.
         linkServiceNodes = new ArrayList<ISystemNode>();
         if (linkServiceNode.hasChildren())
         {
            linkServiceNodes = linkServiceNode.getChildren();
         }

         // Sorting the service entries before copying puts links in the same order, so row i
         // refers to the same link in both lists.
         sortLinkServiceNodes();

         links.clear();
         links.ensureCapacity(linkServiceNodes.size());

         for (ISystemNode serviceNode : linkServiceNodes)
         {
            // Each service entry exposes its link node as its ISystemNode interface; that node is
            // what a row shows.
            ISystemNode designNode = serviceNode.getInterface(ISystemNode.class);
            links.add(designNode);
            Utilities.logFine("Service node node: " + serviceNode.getPath() + " -> link node: "
                  + designNode.getPath());
         }

         // Runs only after the list is complete, because each rename checks every row's name for
         // collisions.
         renameDuplicates();
      }
      Utilities.logFine("Refreshing link table model - END");
      fireTableDataChanged();
   }

   private void sortLinkServiceNodes()
   {
      Collections.sort(linkServiceNodes, new Comparator<ISystemNode>()
      {
         @Override
         public int compare(ISystemNode o1, ISystemNode o2)
         {
            ISystemNode designNode1 = o1.getInterface(ISystemNode.class);
            ISystemNode designNode2 = o2.getInterface(ISystemNode.class);
            ITransceiverDebugLink link1 = designNode1
                  .getInterface(ITransceiverDebugLink.class);
            ITransceiverDebugLink link2 = designNode2
                  .getInterface(ITransceiverDebugLink.class);

            // Row order is whatever ITransceiverDebugLink.compareTo defines.
            return link1.compareTo(link2);
         }
      });
   }

   /*
    * Makes duplicate link names unique
    */
   private void renameDuplicates()
   {
      // Each row is compared only with rows before it, since the inner loop stops on reaching the
      // row itself. The first holder of a name keeps it, and each later holder is renamed once.
      // Example: three rows named "x" become "x", "x_0" and "x_1". Row 2 matches row 1 and "x_0"
      // is free; row 3 also matches row 1, but "x_0" is now taken, so it gets "x_1".
      for (Object i : links.toArray())
      {
         SystemNode systemNode = (SystemNode) i;
         for (Object j : links.toArray())
         {
            SystemNode systemNodePrev = (SystemNode) j;
            if (systemNodePrev == systemNode)
            {
               break; // from the loop
            }
            ITransceiverDebugLink link = systemNode.getInterface(ITransceiverDebugLink.class);
            ITransceiverDebugLink linkPrev = systemNodePrev
                  .getInterface(ITransceiverDebugLink.class);
            try
            {
               // A name lookup that throws is printed, and that pair is skipped, so this row is
               // not renamed against that earlier row.
               if (linkPrev.getName().equals(link.getName()))
               {
                  link.setName(getUniqueName(link.getName()));
                  break;
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Tries suffixes _0, _1 and so on, returning the first one no row holds; e.g. "lnk" with
    * "lnk_0" taken yields "lnk_1".
    */
   private String getUniqueName(String name)
   {
      int index = 0;
      while (nameAlreadyUsed(name + "_" + index))
         index++;
      return name + "_" + index;
   }

   /**
    * Linear scan of every row's current name; a row whose name lookup throws counts as not
    * matching.
    */
   private boolean nameAlreadyUsed(String string)
   {
      for (Object i : links.toArray())
      {
         SystemNode systemNode = (SystemNode) i;
         ITransceiverDebugLink link = systemNode.getInterface(ITransceiverDebugLink.class);
         try
         {
            if (link.getName().equals(string))
               return true;
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return false;
   }

   @Override
   public int getColumnCount()
   {
      return COLUMN_COUNT;
   }

   @Override
   public String getColumnName(int column)
   {
      return columnNames[column];
   }

   @Override
   public int getRowCount()
   {
      return links.size();
   }

   /**
    * Fills each cell from the row's ITransceiverDebugLink. Channel columns read "name : path", the
    * same form addLink later splits on " : ". Any exception while reading shows an empty cell, and
    * an unknown column yields null.
    */
   @Override
   public Object getValueAt(int row, int column)
   {
      // A row outside 0..size-1 throws ArrayIndexOutOfBoundsException instead of returning a
      // value.
      ISystemNode systemNode = (ISystemNode) links.toArray()[row];
      ITransceiverDebugLink link = systemNode.getInterface(ITransceiverDebugLink.class);

      Object ret = null;
      switch (column)
      {
      case (LINK_NAME_INDEX):
         try
         {
            ret = link.getName();
         }
         catch (Exception e)
         {
            ret = "";
         }
         break;
      case (LINK_PATH_INDEX):
         try
         {
            ret = link.getNode().getPath();
         }
         catch (Exception e)
         {
            ret = "";
         }
         break;
      case (CHANNEL_TX_INDEX):
         try
         {
            ret = link.getTransceiverDebugTX().getName() + " : "
                  + link.getTransceiverDebugTX().getNode().getPath();
         }
         catch (Exception e)
         {
            ret = "";
         }
         break;
      case (CHANNEL_RX_INDEX):
         try
         {
            ret = link.getTransceiverDebugRX().getName() + " : "
                  + link.getTransceiverDebugRX().getNode().getPath();
         }
         catch (Exception e)
         {
            ret = "";
         }
         break;
      default:
         System.out.println("invalid index to LinkTableModel");
         break;
      }
      return ret;
   }

   /**
    * Only the alias column can be edited in the table.
    */
   @Override
   public boolean isCellEditable(int row, int col)
   {
      boolean ret = false;
      if (col == 0)
         ret = true;
      return ret;
   }

   /**
    * Renames a row only for the alias column, a non-empty value and a name no other row holds; any
    * other edit is dropped silently.
    */
   @Override
   public void setValueAt(Object value, int row, int col)
   {
      if (col == 0 && !value.toString().isEmpty() && isNameUnique(value, row))
      {
         {
            String oldName = null;
            try
            {
               oldName = getLinkAt(row).getName();
               getLinkAt(row).setName(value.toString());
            }
            catch (Exception e)
            {
               // oldName is set only when the first getName succeeded, so a restore is tried only
               // after setName itself failed; a failing restore is ignored.
               if (oldName != null)
               {// revert the name
                  try
                  {
                     getLinkAt(row).setName(oldName);
                  }
                  catch (Exception e1)
                  {
                  }
               }
            }
         }
      }
   }

   /**
    * Skips the edited row, so re-entering its current name counts as unique; rows whose name
    * cannot be read are printed and treated as different.
    */
   private boolean isNameUnique(Object value, int row)
   {
      for (int i = 0; i < getRowCount(); i++)
      {
         try
         {
            if (i != row)
            {// Dont check the row we're trying to edit
               if (getLinkAt(i).getName().equals(value))
               {
                  return false;
               }
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return true;
   }

   /**
    * Shared row lookup used by editing, renaming checks and tooltips.
    */
   ITransceiverDebugLink getLinkAt(int index)
   {
      ISystemNode systemNode = (ISystemNode) links.toArray()[index];
      ITransceiverDebugLink link = systemNode.getInterface(ITransceiverDebugLink.class);
      return link;
   }

   /**
    * Creates a user-defined link from the given alias and channel strings and appends it as a new
    * last row. Channel arguments use the "alias : path" form or "<None>", and at least one must be
    * given. Throws UserMsgPromptException when both are missing or when an existing link already
    * pairs the same paths.
    */
   void addLink(String alias, String rxPath, String txPath) throws Exception
   {
      // Name edit field can be left empty
      if (nameAlreadyUsed(alias))
         alias = getUniqueName(alias);

      // "<None>" means no channel on that side and becomes an empty path.
      if (rxPath.compareTo("<None>") == 0)
         rxPath = "";
      if (txPath.compareTo("<None>") == 0)
         txPath = "";
      if (rxPath.isEmpty() && txPath.isEmpty())
      {
         throw new UserMsgPromptException("Either a transmitter or a receiver must be specified.");
      }
      if (!rxPath.isEmpty())
      {
         // Keeps the text after the first " : ", e.g. "ch : /a/b" becomes "/a/b".
         rxPath = rxPath.substring(rxPath.indexOf(" : ") + 3);
      }
      if (!txPath.isEmpty())
      {
         txPath = txPath.substring(txPath.indexOf(" : ") + 3);
      }

      // Runs before any node is created, so a rejected link leaves the filesystem unchanged.
      checkForDuplicate(rxPath, txPath);

      // Create the link
      ISystemNode designInstNode = fileSystem
            .getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
      ISystemNode linkParentNode = designInstNode
            .getChildByName(ConstantStrings.SERVICE_NAME_LINK);
      // The parent folder for links is created on first use.
      if (linkParentNode == null)
      {
         linkParentNode = new SystemNode(ConstantStrings.SERVICE_NAME_LINK);
         designInstNode.addChild(linkParentNode);
      }
      String name;
      if (alias.isEmpty())
         name = "link";
      else
         name = alias;
      // Node names under the parent must differ. Suffixes start at 1 here: with "link" and
      // "link_1" present, the new node is "link_2". This is separate from the alias suffixing
      // above, which starts at 0.
      if (linkParentNode.getChildByName(name) != null)
      {
         int i = 1;
         while (linkParentNode.getChildByName(name + "_" + Integer.toString(i)) != null)
         {
            i++;
         }
         name = name + "_" + Integer.toString(i);
      }
      ISystemNode linkNode = new SystemNode(name);

      TransceiverDebugLink link = new TransceiverDebugLink(linkNode);
      SOPCParameters pathParam = new SOPCParameters();
      pathParam.addParameter("tx_path", txPath);
      pathParam.addParameter("rx_path", rxPath);
      // Paths are made read-only before the parameters are attached to the node.
      pathParam.setReadOnly();

      linkNode.putInterface(ITransceiverDebugLink.class, link);
      linkNode.putInterface(SOPCParameters.class, pathParam);
      linkParentNode.addChild(linkNode);

      // Check xcvr parameters here and issue user message when they do not match
      if (link.hasTransceiverDebugRX() && link.hasTransceiverDebugTX()
            && link.getTransceiverDebugRX().hasGXBCustom()
            && link.getTransceiverDebugTX().hasGXBCustom())
      {
         double receiverDataRate = link.getTransceiverDebugRX().getGXBCustom().getDataRateInMbps();
         double transmitterDataRate = link.getTransceiverDebugTX().getGXBCustom()
               .getDataRateInMbps();
         // The warning appears only when both channels exist, both carry GXB custom settings and
         // their rates differ.
         if (receiverDataRate != transmitterDataRate)
         {
            String text = "The data rate of the transmitter channel (" + Double.toString(transmitterDataRate) + " Mbps) " +
                          "does not match the data rate of the " +
                          "receiver channel (" + Double.toString(receiverDataRate) + " Mbps).";
            text += "\n\n";
            text += "Create the transceiver link anyway?";

            // With OK_CANCEL_OPTION, 0 means OK. Cancel or closing the dialog removes the node
            // just added and returns without adding a row or a service entry.
            if (JOptionPane.showOptionDialog(null, text, "Create Transceiver Link",
                  JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null,
                  null) != 0)
            {
               linkParentNode.removeChildren(Arrays.asList(linkNode));
               return;
            }
         }
      }

      // Both lists grow at their ends in the same call, which keeps row i aligned across them for
      // remove.
      links.add(linkNode);
      Utilities.logFine("User generated link: " + name + " " + txPath + " " + rxPath);

      ISystemNode serviceNode = ServiceManager.addServiceInstanceLink(fileSystem, linkNode,
            ITransceiverDebugLink.class);
      linkServiceNodes.add(serviceNode);

      fireTableDataChanged();
   }

   // Throw exception when new link has same parameters as existing link
   private void checkForDuplicate(String rxPath, String txPath) throws Exception
   {
      // Two links match when each side is either absent in both or has the same channel path. For
      // example, an existing TX-only link on /p matches a new link with txPath "/p" and an empty
      // rxPath. Nodes without a link interface are skipped.
      for (ISystemNode node : links)
      {
         ITransceiverDebugLink link = node.getInterface(ITransceiverDebugLink.class);
         if (link != null)
         {
            if ((!link.hasTransceiverDebugRX() && rxPath.isEmpty())
                  || (link.hasTransceiverDebugRX() && link.getTransceiverDebugRX().getNode()
                        .getPath().compareTo(rxPath) == 0))
               if ((!link.hasTransceiverDebugTX() && txPath.isEmpty())
                     || (link.hasTransceiverDebugTX() && link.getTransceiverDebugTX().getNode()
                           .getPath().compareTo(txPath) == 0))
               {
                  throw new UserMsgPromptException(Level.SEVERE, String.format(
                        "Transceiver link, %s : %s, with the same setup already exists.",
                        link.getName(), link.getNode().getPath()));
               }
         }

      }
   }

   /**
    * Deletes the service entry and then the link node for a row, and drops the row from both
    * lists. Rows that the check below marks as part of the design are refused with a warning
    * exception instead. On a normal return the result is true.
    */
   boolean remove(int index) throws TCLCommand.UserMsgLogException, Exception
   {
      boolean ret = false;
      if (isRemovable(index))
      {
         // Indexing linkServiceNodes with a row number relies on the two lists sharing row order.
         ISystemNode child = linkServiceNodes.get(index);
         ISystemNode parent = child.getParent();

         com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent, Collections.singletonList(child));
         linkServiceNodes.remove(index);

         child = links.get(index);
         parent = child.getParent();
         Utilities.logFine("Remove " + child.getPath());
         com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent, Collections.singletonList(child));
         links.remove(index);
         ret = true;
      }
      else
      {
         ISystemNode node = links.get(index);
         ITransceiverDebugLink tx = node.getInterface(ITransceiverDebugLink.class);
         throw new TCLCommand.UserMsgLogException(
               Level.WARNING,
               String.format(
                     "Transceiver link, %s : %s, is not removed because it is part of design",
                     tx.getName(), node.getPath()));
      }
      return ret;
   }

   /**
    * A row is removable only when its node carries no SOPCInfoFile interface.
    */
   @Override
   public boolean isRemovable(int index)
   {
      boolean ret = false;
      ISystemNode node = links.get(index);
      SOPCInfoFile sopc = node.getInterface(SOPCInfoFile.class);
      if (sopc == null)
         ret = true;
      return ret;
   }

   /**
    * Builds an HTML-fragment tooltip. The status text comes from the row's colour, followed by
    * data rate and PLL reference clock lines for the column's channel, or for both channels on the
    * alias column. The path column gets null.
    */
   @Override
   public String getTooltip(int rowIndex, int columnIndex)
   {
      String ret = null;

      try
      {
         // The colour is always requested for the alias column, and getCellColor ignores the
         // column anyway, so every column reads the same link status. Example: red in the receiver
         // column becomes "Checking, Locked: Yes".
         Color color = getCellColor(rowIndex, LinkTableModel.LINK_NAME_INDEX); //link status
         if (columnIndex == LinkTableModel.LINK_NAME_INDEX)
         {
              // Identity comparison works because getCellColor returns the shared Color constants.
              if (color == Color.red)
                 ret = "Status: Running<br>Locked: Yes";
              else if (color == Color.orange)
                 ret = "Status: Running<br>Locked: No";
              else
                 ret = "Status: Not running";
         }
         else if (columnIndex == LinkTableModel.CHANNEL_TX_INDEX)
         {
            if (color == Color.red || color == Color.orange || color == Color.yellow)
               ret = "Status: Generating";
            else
               ret = "Status: Not generating";
         }
         else if (columnIndex == LinkTableModel.CHANNEL_RX_INDEX)
         {
            if (color == Color.red || color == Color.green)
               ret = "Status: Checking<br>Locked: Yes";
            else if (color == Color.orange || color == Color.blue)
               ret = "Status: Checking<br>Locked: No";
            else
               ret = "Status: Not checking";
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // If the status lookup throws, its message becomes the status text, and the rate lines
         // are still appended.
         ret = "Status: " + e.getMessage();
      }

      ITransceiverChannelTX transmitter = getTransmitter(rowIndex);
      ITransceiverChannelRX receiver = getReceiver(rowIndex);
      if (columnIndex == LinkTableModel.CHANNEL_TX_INDEX)
      {
         ret += "<br>Data rate: " + getDataRate(transmitter);
         ret += "<br>PLL refclk freq: " + getPllRefClkFreq(transmitter);
      } else if (columnIndex == LinkTableModel.CHANNEL_RX_INDEX)
      {
         ret += "<br>Data rate: " + getDataRate(receiver);
         ret += "<br>PLL refclk freq: " + getPllRefClkFreq(receiver);
      } else if (columnIndex == LinkTableModel.LINK_NAME_INDEX)
      {
         // The alias column shows a single rate and clock pair when both sides agree as strings,
         // e.g. both "N/A" for a row with neither channel. Otherwise it shows separate transmitter
         // and receiver lines.
         String transmitterDataRate = getDataRate(transmitter);
         String receiverDataRate = getDataRate(receiver);
         String transmitterPllRefClkFreq = getPllRefClkFreq(transmitter);
         String receiverPllRefClkFreq = getPllRefClkFreq(receiver);
         if (transmitterDataRate.equals(receiverDataRate) && transmitterPllRefClkFreq.equals(receiverPllRefClkFreq))
         {
            ret += "<br>Data rate: " + transmitterDataRate;
            ret += "<br>PLL refclk freq: " + transmitterPllRefClkFreq;
         } else
         {
            ret += "<br>Transmitter data rate: " + transmitterDataRate;
            ret += "<br>Transmitter PLL refclk freq: " + transmitterPllRefClkFreq;
            ret += "<br>Receiver data rate: " + receiverDataRate;
            ret += "<br>Receiver PLL refclk freq: " + receiverPllRefClkFreq;
         }
      }

      return ret;
   }

   /**
    * A missing channel reads "N/A", so tooltip comparisons still have a string; the three helpers
    * below behave the same way.
    */
   private String getDataRate(ITransceiverChannelTX transmitter)
   {
      String ret;
      if (transmitter != null)//handle channels with no generator
         ret = transmitter.getFrequencyRatioManager().getDataRate();
      else
         ret = "N/A";
      return ret;
   }

   private String getPllRefClkFreq(ITransceiverChannelTX transmitter)
   {
      String ret;
      if (transmitter != null)//handle channels with no generator
         ret = transmitter.getFrequencyRatioManager().getPllRefClkFreq();
      else
         ret = "N/A";
      return ret;
   }

   private String getDataRate(ITransceiverChannelRX receiver)
   {
      String ret;
      if (receiver != null)//handle channels with no verifier
         ret = receiver.getFrequencyRatioManager().getDataRate();
      else
         ret = "N/A";
      return ret;
   }

   private String getPllRefClkFreq(ITransceiverChannelRX receiver)
   {
      String ret;
      if (receiver != null)//handle channels with no verifier
         ret = receiver.getFrequencyRatioManager().getPllRefClkFreq();
      else
         ret = "N/A";
      return ret;
   }

   /**
    * Returns null when the row has no link or the transmitter lookup throws; getReceiver does the
    * same for the receiver.
    */
   private ITransceiverChannelTX getTransmitter(int rowIndex)
   {
      ITransceiverChannelTX ret = null;
      ITransceiverDebugLink link = getLinkAt(rowIndex);
      if (link != null)
      {
         try
         {
            ret = link.getTransceiverDebugTX();
         }
         catch (Exception e)
         {
         }
      }
      return ret;
   }

   private ITransceiverChannelRX getReceiver(int rowIndex)
   {
      ITransceiverChannelRX ret = null;
      ITransceiverDebugLink link = getLinkAt(rowIndex);
      if (link != null)
      {
         try
         {
            ret = link.getTransceiverDebugRX();
         }
         catch (Exception e)
         {
         }
      }
      return ret;
   }

   /**
    * Opens the row's channels and maps their state to a colour. Red means generating with the
    * pattern locked, orange generating and checking, yellow generating only, green locked only and
    * blue checking only; an idle row gives null. Any exception gives light gray, and the column
    * argument is not used.
    */
   @Override
   public Color getCellColor(int rowIndex, int columnIndex) throws Exception
   {
      boolean isGenerating = false;
      boolean isChecking = false;
      boolean isDataPatternLocked = false;

      try
      {
         ITransceiverChannelTX transmitter = getLinkAt(rowIndex).getTransceiverDebugTX();
         if(transmitter.hasGenerator())
         {
            transmitter.open();
            isGenerating = transmitter.isGenerating();
         }

         ITransceiverChannelRX receiver = getLinkAt(rowIndex).getTransceiverDebugRX();
         //handle the use case in which the system has
         //a BER checker or a verifier
         if(receiver.isBERCheckerEnabled())
         {
            receiver.open();
            // A running BER count counts as pattern lock; isChecking stays false on this branch,
            // so it never leads to orange or blue.
            if(receiver.isBERCounting())
            {
               isDataPatternLocked = true;
            }
         } else if(receiver.hasVerifier())
         {
            receiver.open();
            if(receiver.isDataPatternLocked())
            {
               isDataPatternLocked = true;
            } else
            {
               // isChecking is read only when the verifier is not locked, since lock outranks
               // checking in the colour order.
               isChecking = receiver.isChecking();
            }
         }

         // Checks run from most to least active; e.g. generating with a checking but unlocked
         // receiver returns orange.
         if (isGenerating && isDataPatternLocked)
            return Color.red;
         if (isGenerating && isChecking)
            return Color.orange;
         if (isGenerating)
            return Color.yellow;
         if (isDataPatternLocked)
            return Color.green;
         if (isChecking)
            return Color.blue;
         return null;
      }
      catch (Exception e)
      {
         return Color.lightGray;
      }
   }

   /**
    * Set once in the constructor; every lookup of the services and design instances locations goes
    * through it.
    */
   private ISystemFilesystem fileSystem;
}
