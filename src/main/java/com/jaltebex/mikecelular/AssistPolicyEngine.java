/*
 * Decides whether an assist action runs, waits for confirmation or is blocked, using the risk and
 * unlock rule the registry holds for its id.
 */
package com.jaltebex.mikecelular;

public final class AssistPolicyEngine {
  public enum Decision { EXECUTE_SAFE, NEEDS_CONFIRMATION, BLOCKED }
  private final DeviceActionRegistry registry;

  public AssistPolicyEngine(DeviceActionRegistry registry) { this.registry = registry; }

  public Decision evaluate(AssistAction action, boolean explicitConfirmation, boolean screenUnlocked) {
    if (action == null || !registry.isKnown(action.id)) return Decision.BLOCKED;
    // Risk comes from the registry by id, not from the action's own risk field.
    AssistAction.Risk risk = registry.riskOf(action.id);
    if (risk == AssistAction.Risk.N3) return Decision.BLOCKED;
    if (registry.requiresUnlocked(action.id) && !screenUnlocked) return Decision.NEEDS_CONFIRMATION;
    if (risk == AssistAction.Risk.N2 && (!explicitConfirmation || !screenUnlocked)) return Decision.NEEDS_CONFIRMATION;
    return Decision.EXECUTE_SAFE;
  }
}
