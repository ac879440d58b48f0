package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The sections of a service listed for the reader to pick from.
 */
public class SectionListResult extends FlipboardBaseResponse {
    public String pageKey;
    public List<ContentDrawerListItemSection> items;
}
