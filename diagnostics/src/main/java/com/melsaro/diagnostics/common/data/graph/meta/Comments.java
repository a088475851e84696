/*
 * Holds free-text comments for a node. The comments flag is reported only while the text is
 * non-null and non-empty, so an item made with the no-argument constructor reports no meta data.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

public class Comments implements INodeMetaDataItem {

  static final long serialVersionUID = -6575443209534900721L;

  private static final long DEFAULT_LAST_MODIFIED = -1L;

  private String comments;

  private final long lastModified;

  public Comments() {
    this("");
  }

  public Comments(String comments) {
    this(comments, DEFAULT_LAST_MODIFIED);
  }

  public Comments(String comments, long lastModified) {
    this.comments = comments;
    this.lastModified = lastModified;
  }

  @Override
  public long getFlags() {
    if (comments != null && comments.length() > 0) {
      return INodeMetaDataItem.ID_COMMENTS;
    }
    return INodeMetaDataItem.NO_META_DATA;
  }

  @Override
  public Type getType() {
    return INodeMetaDataItem.Type.COMMENTS;
  }

  @Override
  public String getDisplayName() {
    return "Comments";
  }

  public String getComments() {
    return comments;
  }

  /**
   * Replacing the text changes getFlags at once; for example, setting an empty string drops the
   * result to NO_META_DATA.
   */
  public void setComments(String comments) {
    this.comments = comments;
  }

  /**
   * Equality depends on the text alone, so items with the same text but different lastModified
   * values are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof Comments))
      return false;

    Comments comments1 = (Comments) o;

    if (comments != null ? !comments.equals(comments1.comments) : comments1.comments != null)
      return false;

    return true;
  }
}
