/*
 * Presents a parameter's options as a single-selection toolstrip list inside a scroll pane. The
 * list shows the option labels (map values), while setData and getData work with option keys (map
 * keys). setData maps a key to its label and scans the list for the matching row; getData reverses
 * this by searching the map values for the selected label. A selection listener keeps exactly one
 * row selected.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.toolstrip.components.TSList;
import com.mathworks.toolstrip.components.TSScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ToolstripListWidget extends AbstractParamWidget<String> {
    private TSList fList;
    private TSScrollPane fPane;
    private Map<String,String> fOptions;
    
    public ToolstripListWidget(Param param, final Project project) {
        fList = new TSList( new DefaultListModel() );
        fList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        fList.setName(param.getKey() + ".list");
        fOptions = param.getOptions();
        
        // Populate the list with the options
        for(String key : fOptions.keySet()) {
            ((DefaultListModel)fList.getModel()).addElement(fOptions.get(key));
        }
        
        // Starts with the first option selected, so that getData has a value before any user
        // input.
        fList.setSelectedIndex(0);
        // Doubles the preferred width and leaves the height unchanged.
        fList.setPreferredSize( new Dimension(fList.getPreferredSize().width * 2, fList.getPreferredSize().height) );
        
        // Rim the list in a scrollpane
        fPane = new TSScrollPane( fList );
        fPane.setBorder( BorderFactory.createEmptyBorder(2, 0, 2, 0) );
        
        fList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Reselecting fires this listener again with a non-empty selection, and that
                // nested call is the one that notifies listeners.
                if ( fList.getSelectedIndex() == -1 ) { // Do not ever leave the list with nothing selected
                    fList.setSelectedIndex(e.getFirstIndex()); 
                } else {
                    // Normal selection
                    fireListeners();
                } 
            }
        });
        
        DetailedToolTip.install(fPane, project.getConfiguration(), param);
        fList.setToolTipText(param.getDescription());
    }

    @Override
    public void setData(String data) {
        // An unknown key gives a null label, which matches no row, so the selection stays as it is
        // and no listener is notified.
        String label = fOptions.get(data);
        for ( int i=0; i<fList.getModel().getSize(); i++ ) { 
            if ( fList.getModel().getElementAt( i ).equals(label) ) { 
                fList.setSelectedIndex(i); 
                fireListeners();
                break;
            } 
        }
    }

    @Override
    public String getData() {
        String selected = (String) fList.getSelectedValue();
        // If two keys share a label, the first key in map iteration wins. The method returns null
        // when nothing is selected.
        for(String key : fOptions.keySet()) {
            if(fOptions.get(key).equals(selected)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public Component getComponent() {
        return fPane;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Intentionally Blank
    }
    
    
}
