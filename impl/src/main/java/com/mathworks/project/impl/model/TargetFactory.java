/*
 * Contract for a factory that supplies the list of defined targets.
 */
package com.mathworks.project.impl.model;

import java.util.List;

public interface TargetFactory {

    List<Target> defineTargets();
 }
