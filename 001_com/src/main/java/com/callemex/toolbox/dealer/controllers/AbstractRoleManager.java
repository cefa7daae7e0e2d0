/*
 * Shows or hides registered JavaFX nodes depending on whether the active role list holds any role
 * assigned to them. Roles are registered through assignRole, or by walking a node tree and reading
 * role lists from each node's userData. setActiveRoles attaches a listener, so any later change to
 * the active list re-runs visibility for every registered node, while unregistered nodes are left
 * untouched.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.model.okta.OktaRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;

public class AbstractRoleManager extends AbstractManager {
	
    /**
     * Only registered nodes have their visibility changed; an empty role list removes the entry,
     * so each stored list has at least one role.
     */
    private final Map<Node, List<OktaRole>> nodeRoles = new HashMap<>();
    
    private ObservableList<OktaRole> activeRoles;
	
    public final ListChangeListener<OktaRole> ACTIVE_ROLE_LISTENER = new ListChangeListener<OktaRole>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends OktaRole> c) {
        	logger.debug("Role changed !");
        	showActiveNodes();
        }
    };
    
    /**
     * Removing the listener from the previous list stops it from affecting visibility. The new
     * list must be non-null, and visibility is only re-evaluated on its next change or an explicit
     * showActiveNodes call.
     */
    public void setActiveRoles(ObservableList<OktaRole> activeRoles) {
    	if (this.activeRoles != null) { 
    		this.activeRoles.removeListener(ACTIVE_ROLE_LISTENER);
    	}
    	this.activeRoles = activeRoles;
    	this.activeRoles.addListener(ACTIVE_ROLE_LISTENER);
    }
    
	public void showActiveNodes() {
    	for( Node node : nodeRoles.keySet() ) {
    		node.setVisible(isActive(node));
    	}
    }
	
    public void assignRole(Node node, OktaRole... roles) {
    	if (roles.length == 0) {
    		nodeRoles.remove(node);
    	} else {
    		nodeRoles.put(node, Arrays.asList(roles));
    	}
    }
    
    private boolean isActive(Node node) {
    	// With no active list set, every registered node is hidden.
    	if( activeRoles == null ) { return false; }
    	
    	// A single matching role is enough to show the node.
    	for( OktaRole role : nodeRoles.get(node)) {
    		if(activeRoles.contains(role) ) {
    			logger.debug("Node has required role");
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * The tree is walked depth-first; in userData, entries that are not OktaRole are dropped.
     * Example: a list [ADMIN, "x"] yields [ADMIN], and a list with no roles removes the node's
     * registration.
     */
    public void assignRolesToNodeTree(Node node) {
    	logger.debug("Checking role of {} node ...", node.getId());
    	
    	Object userData = node.getUserData();

    	if( userData instanceof ObservableList<?> ) {
    		logger.debug("Assigning roles of {} node", node.getId());
    		List<OktaRole> roles = new ArrayList<>();
    		for (Object object : (ObservableList<?>) userData) {
    			if( object instanceof OktaRole) {
    				roles.add((OktaRole) object );
    			}
    		}
    		OktaRole[] roleArray = new OktaRole[roles.size()];
    		int i = 0;
    		for(OktaRole role : roles ) {
    			roleArray[i++] = role;
    		}
    		assignRole(node, roleArray );
    	}
    	
    	if( node instanceof Parent ) {
    		for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
    			assignRolesToNodeTree(child);
    		}
    	}
    }
}
