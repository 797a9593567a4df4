/*
 * Keeps the virtual components of each table cell, keyed by row and then column, and tracks which
 * one the mouse is over. mouseMove hit-tests the components of the cell under the pointer and
 * either hovers the first whose bounds contain the point or unhovers. Hovering sets the
 * component's flag, opens a tooltip window below it when it has content, and starts a 50 ms timer
 * that polls the pointer and unhovers once it leaves the bounds.
 */
package com.mathworks.project.impl.table;

import com.mathworks.project.impl.TooltipWindow;
import com.mathworks.util.PlatformInfo;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class VirtualComponentManager
{
    /**
     * Row index to column index to components; entries are created on first definition and removed
     * only by reset.
     */
    private final Map<Integer, Map<Integer, List<VirtualComponent>>> fComponents;
    private final JComponent fTableComponent;
    private VirtualComponent fHovered;
    private TooltipWindow fToolTip;
    /**
     * Non-null while a hover is active; unhover stops and drops it, so the next hover starts a
     * fresh timer.
     */
    private Timer fHoverTimer;
    
    private static final Color TOOLTIP_BACKGROUND = new Color(254, 254, 216);
    private static final Color TOOLTIP_BORDER = PlatformInfo.isMacintosh() ?
                    new Color(120, 115, 40) : new Color(89, 75, 6);
    
    public VirtualComponentManager(JComponent tableComponent)
    {
        fTableComponent = tableComponent;
        fComponents = new HashMap<Integer, Map<Integer, List<VirtualComponent>>>();
    }
    
    public void defineCellComponents(int rowIndex, int columnIndex, VirtualComponent... components)
    {
        defineCellComponents(rowIndex, columnIndex, Arrays.asList(components));
    }
    
    /**
     * Replaces the cell's list in place; an empty list still leaves an entry, which
     * hasAnyComponents counts.
     */
    public void defineCellComponents(int rowIndex, int columnIndex, List<VirtualComponent> components)
    {
        final List<VirtualComponent> componentList = getList(rowIndex, columnIndex, true);
        componentList.clear();
        componentList.addAll(components);
    }
    
    /**
     * A defined cell returns the registry's own list, so changing it changes the cell; an
     * undefined cell gets a fresh empty list that is not stored.
     */
    public List<VirtualComponent> getComponents(int rowIndex, int columnIndex)
    {
        final List<VirtualComponent> list = getList(rowIndex, columnIndex, false);
        return list == null ? new LinkedList<VirtualComponent>() : list;
    }
    
    public void reset()
    {
        // Unhovers first so the current flag, tooltip and timer are cleared before the entries go.
        unhover();
        fComponents.clear();
    }
    
    public boolean hasAnyComponents()
    {
        return !fComponents.isEmpty();
    }
    
    public void mouseMove(int rowIndex, int columnIndex, Point point)
    {
        final List<VirtualComponent> componentList = getList(rowIndex, columnIndex, false);
        if (componentList != null)
        {
            for (final VirtualComponent component : componentList)
            {
                if (component.getBounds().contains(point))
                {
                    // The first hit in list order wins; staying on the same component keeps its
                    // tooltip instead of reopening it.
                    if (fHovered == null || !fHovered.equals(component))
                    {
                        hover(component);
                    }
                    return;
                }
            }
        }
        
        unhover();
    }
    
    private void unhover()
    {
        if (fHovered != null)
        {
            fHovered.setHovered(false);
            fHovered = null;
        }

        if (fToolTip != null)
        {
            fToolTip.close();
        }

        if (fHoverTimer != null)
        {
            fHoverTimer.stop();
            fHoverTimer = null;
        }
        
        // Revalidates and repaints even when nothing was hovered, so every miss in mouseMove
        // repaints the table.
        fTableComponent.revalidate();
        fTableComponent.repaint();
    }
    
    private void hover(VirtualComponent hovered)
    {
        if (fHovered != null)
        {
            fHovered.setHovered(false);
            fHovered = null;
        }
        
        if (fToolTip != null)
        {
            fToolTip.close();
        }

        fHovered = hovered;
        fHovered.setHovered(true);
        
        final JComponent toolTipComponent = hovered.getToolTipContent();
        if (toolTipComponent != null)
        {
            fToolTip = new TooltipWindow(SwingUtilities.windowForComponent(fTableComponent),
                        fTableComponent,
                        false,
                        false,
                        true,
                        28,
                        TOOLTIP_BACKGROUND,
                        TOOLTIP_BORDER);
            
            // Tooltip anchor is the bottom centre of the bounds, converted to screen. Example:
            // bounds at 10, 20 sized 16 by 8 give 18, 28 before conversion.
            final Point point = new Point(
                            (int)(hovered.getBounds().getX() + hovered.getBounds().getWidth() / 2),
                            (int)(hovered.getBounds().getY() + hovered.getBounds().getHeight()));
            SwingUtilities.convertPointToScreen(point, fTableComponent);
            final int screenX = point.x;
            final int screenY = point.y;
            
            fToolTip.update(toolTipComponent, screenX, screenY);
            
            if (PlatformInfo.isMacintosh())
            {
                fToolTip.showWithAnimation(toolTipComponent, screenX, screenY);
            }
            else
            {
                // Kept non-focusable while it becomes visible so showing it does not take focus
                // from the table.
                fToolTip.setFocusableWindowState(false);
                fToolTip.setVisible(true);
                fToolTip.setFocusableWindowState(true);
            }
        }
        
        // Poll the pointer so the hover ends once it leaves the component
        if (fHoverTimer == null)
        {
            // A null PointerInfo is ignored, while a null location or no hovered component ends
            // the hover.
            fHoverTimer = new Timer(50, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                    if (pointerInfo != null)
                    {
                        final Point point = pointerInfo.getLocation();
                        if (point != null && fHovered != null)
                        {
                            SwingUtilities.convertPointFromScreen(point, fTableComponent);
                            if (!fHovered.getBounds().contains(point))
                            {
                                unhover();
                            }
                        }
                        else
                        {
                            unhover();
                        }
                    }
                }
            });
            fHoverTimer.setRepeats(true);
            fHoverTimer.start();
        }

        fTableComponent.revalidate();
        fTableComponent.repaint();
    }
    
    /**
     * With create false, a missing row or column yields null and nothing is inserted; with true,
     * missing levels are made and stored.
     */
    private List<VirtualComponent> getList(int rowIndex, int columnIndex, boolean create)
    {
        Map<Integer, List<VirtualComponent>> componentMap = fComponents.get(rowIndex);
        if (componentMap == null)
        {
            if (!create)
            {
                return null;
            }
            componentMap = new HashMap<Integer, List<VirtualComponent>>();
            fComponents.put(rowIndex, componentMap);
        }

        List<VirtualComponent> componentList = componentMap.get(columnIndex);
        if (componentList == null && create)
        {
            componentList = new LinkedList<VirtualComponent>();
            componentMap.put(columnIndex, componentList);
        }
        
        return componentList;
    }
}
