/*
 * Records a change of one column of a node to a new value, with its creation time. The constructor
 * sets all four values once, and no setters exist, so they can only be read afterwards.
 */
package obrato.zenda3.masterfoods.model;

public class NodeModification {
    private String nodeId;
    
    private String columnName;

    private String newValue;

    private String createdAt;

    public NodeModification(String nodeId, String columnName, String newValue, String createdAt) {
        this.nodeId = nodeId;

        this.columnName = columnName;

        this.newValue = newValue;

        this.createdAt = createdAt;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
