package flipboard.model;

import java.util.List;

import json.SerializableBase;

/**
 * The content guide: the sections to discover and the editions it comes in.
 */
public class ConfigContentGuide extends SerializableBase {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;
}
