package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJList;
import com.mathworks.project.impl.RequiredProductsListCellRenderer;
import com.mathworks.project.impl.ResourceUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Mouse handler for a product list. The hotspot is as wide as the delete icon.
 */
public class ProductSelectionManager extends MouseAdapter {
	
	private MJList fList;
	private final int fHotspot;

	public ProductSelectionManager(MJList list) {
		fList = list;
		fHotspot = ResourceUtils.DELETE_SERVER_CONFIG.getIconWidth();
        fList.setCellRenderer(new RequiredProductsListCellRenderer());		
		fList.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent evt) {
		
        int row = fList.locationToIndex(evt.getPoint());
        if (row < 0) return;
		
		Object value = fList.getModel().getElementAt(row);		
		
		Rectangle rect = fList.getCellBounds(row, row);
		
		boolean clickedOnCheckbox = false;
		
        // A click counts as on the checkbox when it lies within fHotspot pixels of the cell's left
        // edge. With a 16-pixel icon and a cell at x 0, clicks at x 0 to 16 qualify.
        if (evt.getX() >= rect.getX() && evt.getX() <= (rect.getX() + fHotspot))
        {
           clickedOnCheckbox = true;
        }
		
		// The renderer is laid out at the cell bounds so the child under the click can be found.
		Component rendererComponent = fList.getCellRenderer().getListCellRendererComponent(fList, value, row, true, true);
		rendererComponent.setBounds(fList.getCellBounds(row, row));
		Component component = rendererComponent.getComponentAt(SwingUtilities.convertPoint(fList, evt.getPoint(), rendererComponent));
		System.out.println(row);	

	}
	
	/**
	 * Assumes the list model is a DefaultListModel.
	 */
	public void clearList() {
		DefaultListModel model = (DefaultListModel)fList.getModel();
		model.removeAllElements();
	}
	
	/**
	 * Appends to the current entries; call clearList first to replace them.
	 */
	public void setList(List<String> list) {
		DefaultListModel model = (DefaultListModel)fList.getModel();
		for(String item:list) {
			model.addElement(item);
		}
	}
	
}
