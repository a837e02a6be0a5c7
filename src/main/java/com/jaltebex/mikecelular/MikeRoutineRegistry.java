/*
 * Maps free text to one of three fixed routine IDs by keyword, then gives each ID a display label
 * and a fixed, ordered list of steps. Each step is an action ID plus an optional package or volume
 * level, and becomes a Bundle holding only the fields that are set.
 */
package com.jaltebex.mikecelular;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Conjunto fechado de rotinas: apps locais e ordem previsível. */
public final class MikeRoutineRegistry {
  private MikeRoutineRegistry() {}

  /**
   * The keyword checks run in order, so the first match wins: "bom dia em casa" gives "morning",
   * not "home". Unmatched text comes back lowercased and trimmed, and null gives "".
   */
  public static String normalize(String request) {
    String s = request == null ? "" : request.toLowerCase(Locale.ROOT).trim();
    if (s.contains("manhã") || s.contains("manha") || s.contains("bom dia")) return "morning";
    if (s.contains("foco") || s.contains("concentração") || s.contains("concentracao")) return "focus";
    if (s.contains("casa") || s.contains("home")) return "home";
    return s;
  }

  /**
   * Because label normalizes its input again, raw text and an existing ID both work; an unknown
   * value gives the fallback label.
   */
  public static String label(String routine) {
    String id = normalize(routine);
    if ("morning".equals(id)) return "Bom dia";
    if ("focus".equals(id)) return "Foco";
    if ("home".equals(id)) return "Casa conectada";
    return "Rotina desconhecida";
  }

  /**
   * An unknown routine gives an empty, immutable list. The lists for known routines are
   * fixed-size, so callers must not add steps to them.
   */
  public static List<Step> steps(String routine) {
    String id = normalize(routine);
    if ("morning".equals(id)) return Arrays.asList(Step.openApp("com.google.android.calendar"), Step.volume(5));
    if ("focus".equals(id)) return Arrays.asList(Step.volume(3), Step.openMedia());
    if ("home".equals(id)) return Collections.singletonList(Step.openApp("com.google.android.apps.chromecast.app"));
    return Collections.emptyList();
  }

  /**
   * An empty package and a volume of -1 stand for "not set"; arguments() relies on these two
   * markers.
   */
  public static final class Step {
    public final String actionId;
    public final String packageName;
    public final int volume;
    private Step(String actionId, String packageName, int volume) {
      this.actionId = actionId; this.packageName = packageName; this.volume = volume;
    }
    static Step openApp(String packageName) { return new Step("android.app.open", packageName, -1); }
    static Step volume(int level) { return new Step("android.volume.set", "", level); }
    static Step openMedia() { return new Step("android.media.open", "", -1); }
    /**
     * A volume step gives only "level", and an open-app step gives only "package"; openMedia gives
     * an empty Bundle.
     */
    Bundle arguments() {
      Bundle args = new Bundle();
      if (!packageName.isEmpty()) args.putString("package", packageName);
      if (volume >= 0) args.putInt("level", volume);
      return args;
    }
  }
}
