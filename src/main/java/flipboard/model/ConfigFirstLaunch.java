package flipboard.model;

import java.util.List;

import json.SerializableBase;

/** The first-launch part of the config: the sections a new reader follows from the start. */
public class ConfigFirstLaunch extends SerializableBase {
    public List<FirstRunSection> TopicPickerDefaultSections;
}
