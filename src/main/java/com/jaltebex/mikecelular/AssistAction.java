package com.jaltebex.mikecelular;

/** A typed device action request: its registry id and the risk level it was asked with. */
public final class AssistAction {
    public enum Risk { N0, N1, N2, N3 }

    public final String id;
    public final String version;
    public final Risk risk;
    public final String label;

    public AssistAction(String id, String version, Risk risk, String label) {
        this.id = id; this.version = version; this.risk = risk; this.label = label;
    }
}
