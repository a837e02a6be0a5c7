/*
 * Maps each supported assistant action id to a risk level and records which of those ids need the
 * device unlocked. The constructor fills both tables once, and every public method only reads
 * them. An id is known only if it is in the risk map. Some known ids are absent from the unlock
 * set: the status reads, notification pause/resume/stop/read, volume.set, flashlight.toggle and
 * media.control. For those, requiresUnlocked returns false.
 */
package com.jaltebex.mikecelular;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DeviceActionRegistry {

    /**
     * LinkedHashMap keeps registration order, so snapshot() iterates actions in the order the
     * constructor puts them.
     */
    private final Map<String, AssistAction.Risk> risks = new LinkedHashMap<>();
    /**
     * Holds only ids that also appear in the risk map, so an unknown id is never reported as
     * needing unlock either.
     */
    private final Set<String> unlockRequired = new HashSet<>();

    public DeviceActionRegistry() {
        risks.put("android.app.open", AssistAction.Risk.N0);
        risks.put("android.device.status", AssistAction.Risk.N0);
        risks.put("android.battery.status", AssistAction.Risk.N0);
        risks.put("android.storage.status", AssistAction.Risk.N0);
        risks.put("android.notifications.settings", AssistAction.Risk.N0);
        risks.put("android.notifications.pause", AssistAction.Risk.N0);
        risks.put("android.notifications.resume", AssistAction.Risk.N0);
        risks.put("android.notifications.stop", AssistAction.Risk.N0);
        risks.put("android.notifications.speech.stop", AssistAction.Risk.N0);
        risks.put("android.notifications.read_last", AssistAction.Risk.N0);
        risks.put("android.notifications.read_recent", AssistAction.Risk.N0);
        risks.put("android.note.create", AssistAction.Risk.N0);
        risks.put("android.goal.create", AssistAction.Risk.N0);
        risks.put("android.reminder.create", AssistAction.Risk.N1);
        risks.put("android.timer.create", AssistAction.Risk.N1);
        risks.put("android.alarm.create", AssistAction.Risk.N1);
        risks.put("android.calendar.event.create", AssistAction.Risk.N1);
        risks.put("android.camera.open", AssistAction.Risk.N1);
        risks.put("android.contacts.open", AssistAction.Risk.N0);
        risks.put("android.volume.settings", AssistAction.Risk.N0);
        risks.put("android.wifi.settings", AssistAction.Risk.N0);
        risks.put("android.bluetooth.settings", AssistAction.Risk.N0);
        risks.put("android.display.settings", AssistAction.Risk.N0);
        risks.put("android.accessibility.settings", AssistAction.Risk.N0);
        risks.put("android.volume.set", AssistAction.Risk.N1);
        risks.put("android.web.search", AssistAction.Risk.N1);
        risks.put("android.flashlight.toggle", AssistAction.Risk.N1);
        risks.put("android.media.open", AssistAction.Risk.N0);
        risks.put("android.home.open", AssistAction.Risk.N0);
        risks.put("android.map.open", AssistAction.Risk.N1);
        risks.put("android.media.control", AssistAction.Risk.N1);
        risks.put("android.routine.run", AssistAction.Risk.N1);
        risks.put("android.call.prepare", AssistAction.Risk.N2);
        risks.put("android.message.prepare", AssistAction.Risk.N2);
        risks.put("android.security.change", AssistAction.Risk.N3);
        // Each id here must match a risk-map key exactly, because lookups are plain case-sensitive
        // string equality.
        Collections.addAll(unlockRequired,
                "android.app.open", "android.notifications.settings", "android.note.create", "android.reminder.create",
                "android.timer.create", "android.alarm.create", "android.calendar.event.create", "android.goal.create",
                "android.camera.open", "android.contacts.open", "android.volume.settings", "android.wifi.settings",
                "android.bluetooth.settings", "android.display.settings", "android.accessibility.settings",
                "android.web.search", "android.media.open", "android.map.open", "android.home.open", "android.routine.run",
                "android.call.prepare", "android.message.prepare", "android.security.change");
    }

    /**
     * Only an exact, case-sensitive match counts; a null id returns false because null is never
     * inserted as a key.
     */
    public boolean isKnown(String actionId) {
        return risks.containsKey(actionId);
    }

    /**
     * Returns null for any id that isKnown rejects, so callers must handle null or check isKnown
     * first.
     */
    public AssistAction.Risk riskOf(String actionId) {
        return risks.get(actionId);
    }

    /**
     * Returns false for unknown ids, so this check by itself does not block an unregistered
     * action.
     */
    public boolean requiresUnlocked(String actionId) {
        return unlockRequired.contains(actionId);
    }

    /**
     * Read-only view backed by the live map rather than a copy, iterating in registration order.
     */
    public Map<String, AssistAction.Risk> snapshot() {
        return Collections.unmodifiableMap(risks);
    }
}
