/*
 * Shows each visible parameter set of a project as its own tab, each holding a ParamSetPanel. The
 * panels are kept in a list so that dispose can release them. getComponent returns the tabbed pane
 * itself.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTabbedPane;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.util.tree.TreeUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TabbedParamSetPanel implements ProjectComponent {

	JTabbedPane fTabbedSet;
	List<ParamSetPanel> fParamSetPanels;

	public TabbedParamSetPanel(Project inProject, List<ParamSet> inParamSetList){
		fTabbedSet = new MJTabbedPane();
		fTabbedSet.setName("Step.TabbedPane");
		fTabbedSet.setAutoscrolls(true);

		fParamSetPanels = new ArrayList<ParamSetPanel>();
		JComponent oParamPanel;
		
		ProjectManager.createStaticXslInput();
		
		for (ParamSet oSet: inParamSetList){
			// Sets that are always invisible get neither a tab nor a panel.
			if (!Configuration.isAlwaysInvisible(oSet)){

				ParamSetPanel panel = new ParamSetPanel(inProject, oSet, false, true, new ArrayList(0));
				fParamSetPanels.add(panel);			

				// A panel that already contains a scroll pane is added as it is. Otherwise it is
				// wrapped in a transparent, borderless scroll pane, so no panel ends up inside two
				// scroll panes.
				if (TreeUtils.findComponent(panel.getComponent(), JScrollPane.class) == null){
					oParamPanel = new MJScrollPane(panel.getComponent());

					((MJScrollPane)oParamPanel).getViewport().setOpaque(false);
					((MJScrollPane)oParamPanel).setOpaque(false);
					((MJScrollPane)oParamPanel).setBorder(null);
					
					fTabbedSet.addTab(oSet.getName(),(MJScrollPane)oParamPanel);					
				} else{
					fTabbedSet.addTab(oSet.getName(), panel.getComponent());
				} 
			}
		}
	}
	
	public Component getComponent() {
		return (Component) fTabbedSet;
	}

	/**
	 * Only panels created for visible sets are in the list, so hidden sets have nothing to
	 * dispose.
	 */
	public void dispose() {
		for (ParamSetPanel oParamPanel : fParamSetPanels){
			oParamPanel.dispose();
		}
	}

}
