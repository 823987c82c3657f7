package app.utils.document;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.EvalContext;
import app.utils.connman.ConnectionEnvironment;

public class DocsContainer {

  protected List nodes;
  protected String name;
  protected StyledString styledName;
  protected boolean visible = false;
  private final String storageToken;

  private DocsContainer(String name, String storageToken) {
    this.name = name;
    this.storageToken = storageToken;
    nodes = new ArrayList<KeyedDocument>();
  }

  private DocsContainer(String name, String storageToken, StyledString sn) {
    this(name, storageToken);
    styledName = sn;
  }

  public List getNodes() {
    return nodes;
  }

  public void setNodes(List docs) {
    this.ensureKeyNames(docs);
    this.nodes = docs;
  }

  public void add(KeyedDocument mrdRsp) {
    this.ensureKeyName(mrdRsp);
    nodes.add(mrdRsp);
  }

  public void addAll(Collection node) {
    this.ensureKeyNames(node);
    nodes.addAll(node);
  }

  private void ensureKeyNames(Collection docs) {
    for (Iterator iter = docs.iterator(); iter.hasNext();)
      this.ensureKeyName((KeyedDocument) iter.next());
  }

  private void ensureKeyName(KeyedDocument doc) {
    if (doc.findByKeyName() == null)
      doc.setKeyName("_id");
  }

  public String getName() {
    return name;
  }

  public StyledString getStyledName() {
    return styledName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStyledName(StyledString styledName) {
    this.styledName = styledName;
  }

  public int size() {
    return nodes.size();
  }

  public boolean isEmpty() {
    return nodes.isEmpty();
  }

  public KeyedDocument first() {
    if (nodes.isEmpty())
      return null;
    else
      return (KeyedDocument) nodes.get(0);
  }

  public int indexOf(KeyedDocument mrRow) {
    for (int i = 0, len = nodes.size(); i < len; i++)
      if (nodes.get(i) == mrRow)
        return i;
    return -1;
  }

  public void setNode(int iRow, KeyedDocument mrRow) {
    this.ensureKeyName(mrRow);
    nodes.set(iRow, mrRow);
  }

  public KeyedDocument getNode(int iRow) {
    if (iRow >= nodes.size())
      return null;
    return (KeyedDocument) nodes.get(iRow);
  }

  /**
   * Return the first document root with a value matching key
   * 
   * @param key the document key value to search for
   * @return the matching document root
   */
  @Deprecated
  public KeyedDocument findByKey(Object key) {
    if (key == null)
      return null;
    for (int i = 0, size = nodes.size(); i < size; i++) {
      KeyedDocument mrDoc = (KeyedDocument) nodes.get(i);
      Object docKey = mrDoc.getValueByKey();
      if (key.equals(docKey))
        return mrDoc;
    }
    return null;
  }

  public KeyedDocument findByValue(Object eval, EvalContext env) {
    if (eval == null)
      return null;
    for (int i = 0, size = nodes.size(); i < size; i++) {
      KeyedDocument mrDoc = (KeyedDocument) nodes.get(i);
      Object docKey = mrDoc.evaluateKey(env);
      if (eval.equals(docKey))
        return mrDoc;
    }
    return null;
  }

  public boolean remove(KeyedDocument mrRow) {
    return nodes.remove(mrRow);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean b) {
    visible = b;
  }

  public Object[] toArray() {
    return nodes.toArray();
  }

  public FieldType dominantType(String path) {
    Map typeCounts = new HashMap();
    typeCounts.put(FieldType.STRING, 0);
    FieldType dominant = FieldType.STRING;
    for (Iterator iter = nodes.iterator(); iter.hasNext();) {
      /*
       * Tally up the types of field at the given path. The dominant type has the highest count.
       */
      KeyedDocument doc = (KeyedDocument) iter.next();
      CommandField targetField = doc.resolve(path);
      if (targetField != null) {
        Integer typeCount = (Integer) typeCounts.get(targetField.getType());
        typeCount = typeCount == null ? 1 : typeCount + 1;
        typeCounts.put(targetField.getType(), typeCount);
        if (typeCount > (Integer) typeCounts.get(dominant))
          dominant = targetField.getType();
      }
    }
    return dominant;
  }

  public void clear() {
    nodes.clear();
  }

  /**
   * Get the storage token.
   */
  public Optional getStorageToken() {
    return Optional.ofNullable(storageToken);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("T3DocsContainer{").append("uniqueStorageToken=")
        .append(storageToken).append("}");

    return builder.toString();
  }

  /**
   * Create a storage container with no values.
   * 
   * @return A container with no values.
   */
  public static DocsContainer empty() {
    return DocsContainer.of("");
  }

  public static DocsContainer of(String name) {
    return new DocsContainer(name, null);
  }

  /**
   * Create a container whose storage token is derived from the connection,
   * the target and the name.
   * 
   * @param env the connection environment, may be null
   * @param target the target
   * @param name Name of this result set
   * @return the new container
   */
  public static DocsContainer create(ConnectionEnvironment env, String target,
      String name) {
    String uniqueTarget = "";

    uniqueTarget = (String) Optional.ofNullable(env).map(u -> u.getId().toString())
        .orElse("");
    uniqueTarget += '\u0000' + Strings.nullToEmpty(target);
    uniqueTarget += '\u0000' + Strings.nullToEmpty(name);

    String md5Hex = Hashing.md5().hashString(uniqueTarget, StandardCharsets.UTF_8)
        .toString();

    return new DocsContainer(name, md5Hex,
        ConnectionEnvironment.createStyledName(env, target, name));
  }
}
