package flipboard.model.flapresponse;

/**
 * The answer to an ad report: where to upload its screenshot.
 */
public class AdReportResponse extends FlipboardBaseResponse {
    public String presignedUrl;
}
