package com.lordera.mission

/**
 * Defines a waypoint action that the aircraft should perform
 */
data class AnarkyWaypointAction(
    /**
     * An action type.
     */
    val type: AnarkyWaypointActionType,
    /**
     * The action's parameter; its meaning depends on the action type.
     */
    val param: Int
)
