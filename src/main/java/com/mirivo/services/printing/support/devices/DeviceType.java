package com.mirivo.services.printing.support.devices;

/**
 * Printer models with the name aliases they announce themselves by. A name matches a model when it
 * starts or ends with the model's common name or one of its aliases; models are tried in
 * declaration order and the first match wins.
 */
public enum DeviceType {
    DPP_250("DPP-250", 2, "DPP250", "DPP-250C", "SM1-21", "SM1-22"),
    DPP_255("DPP-255", 2, "DPP255"),
    DPP_350("DPP-350", 3, "DPP350", "DPP-350C", "BLM-80", "BLM-80C"),
    DPP_450("DPP-450", 4, "DPP450", "SM2-41"),
    DPP_800("DPP-800", 8, "DPP800", "IDPA-500"),
    FMP_10("FMP-10", 2, "FMP10"),
    FMP_350("FMP-350", 3, "FMP350"),
    CMP_10("CMP-10", 2, "CMP-10BT", "CMP-10 Bluetooth", "IR Mobile Printer",
            "MIRIVO Ltd.", "CITIZEN SYSTEMS"),
    PP_60("PP-60", 2, "PP60"),
    EP_55("EP-55", 2, "EP55"),
    EP_60("EP-60", 4, "EP60H", "EP-60H"),
    EP_300("EP-300", 3, "EP300"),
    USB("USB Printer", 8),
    LAN("LAN Printer", 8),
    BLUECASH("BlueCash Printer", 2),
    UNRECOGNIZED("Unrecognized", 8);

    /**
     * The recognised printers: every type but UNRECOGNIZED.
     */
    public static final DeviceType[] PRINTERS = java.util.EnumSet.range(DPP_250, BLUECASH).toArray(new DeviceType[0]);

    public final String commonName;
    private final int paperSizeInches;
    private final String[] aliases;

    DeviceType(String commonName, int paperSizeInches, String... aliases) {
        this.commonName = commonName;
        this.paperSizeInches = paperSizeInches;
        this.aliases = aliases;
    }

    private boolean matches(String name) {
        if (name.startsWith(commonName) || name.endsWith(commonName)) {
            return true;
        }
        for (String alias : aliases) {
            if (name.startsWith(alias) || name.endsWith(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name (a Bluetooth device whose name is not known) gives UNRECOGNIZED.
     */
    public static DeviceType getTypeByName(String name) {
        if (name != null) {
            for (DeviceType type : values()) {
                if (type.matches(name)) {
                    return type;
                }
            }
        }
        return UNRECOGNIZED;
    }

    /**
     * The widest paper width of the type, in inches.
     */
    public static int getPaperSizeInches(DeviceType type) {
        return type.paperSizeInches;
    }
}
