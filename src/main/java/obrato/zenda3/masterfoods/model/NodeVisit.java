/*
 * Holds one visit to a node: the date, the arrival time and coordinates, the departure time and
 * coordinates, and an int flag named faked. Every value except the flag is stored as a string.
 */
package obrato.zenda3.masterfoods.model;

public class NodeVisit {
    private String nodeId;
    
    private String date;

    private String visitedAt;
    
    private String leftAt;
    
    private String inLatitude;

    private String inLongitude;

    private String outLatitude;

    private String outLongitude;
    
    private int faked;

    /**
     * Leaves every field at its default of null or zero, for the setters to fill in.
     */
    public NodeVisit() {

    }

    /**
     * Only the arrival side is set here; leftAt and the out coordinates stay null until their
     * setters are called. The fourth argument goes into inLatitude.
     */
    public NodeVisit(String nodeId, String date, String visitedAt,
            String inLatitude, String inLongitude, int faked) {
        this.nodeId = nodeId;

        this.date = date;

        this.visitedAt = visitedAt;

        this.inLatitude = inLatitude;

        this.inLongitude = inLongitude;

        this.faked = faked;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVisitedAt() {
        return visitedAt;
    }

    public void setVisitedAt(String visitedAt) {
        this.visitedAt = visitedAt;
    }

    public String getLeftAt() {
        return leftAt;
    }

    public void setLeftAt(String leftAt) {
        this.leftAt = leftAt;
    }

    public String getInLatitude() {
        return inLatitude;
    }

    /**
     * Writes inLatitude, the same field that the constructor fills from its fourth argument.
     */
    public void setInLatitude(String inLatitude) {
        this.inLatitude = inLatitude;
    }

    public String getInLongitude() {
        return inLongitude;
    }

    public void setInLongitude(String inLongitude) {
        this.inLongitude = inLongitude;
    }

    public String getOutLatitude() {
        return outLatitude;
    }

    public void setOutLatitude(String outLatitude) {
        this.outLatitude = outLatitude;
    }

    public String getOutLongitude() {
        return outLongitude;
    }

    public void setOutLongitude(String outLongitude) {
        this.outLongitude = outLongitude;
    }

    public int getFaked() {
        return faked;
    }

    public void setFaked(int faked) {
        this.faked = faked;
    }
}
