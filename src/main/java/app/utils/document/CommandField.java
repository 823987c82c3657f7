package app.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.EvalContext;
import t3.utils.NumberFormats;

public class CommandField {

  // --- wildcard path segment
  public static final String WILDCARD_SEGMENT = "$";
  // --- attributes keyed by their class
  private Map attributes = null;
  // --- the field type
  protected FieldType type;
  // --- the final node has this name
  protected String name;
  // --- the value represented by this node (java.lang.Object)
  protected Object value;
  // --- the original KeyedDocument, if any, that is the root of this tree
  protected KeyedDocument root = null;
  // --- "parent" of this node in the tree
  protected CommandField parent = null;
  // --- pinned flag
  protected boolean pinned = false;
  // --- modified flag
  protected boolean modified = false;
  // --- note attached to this field
  protected String note = "";
  // --- linked array field
  protected ArrayField link = null;
  // --- match mode
  private DiffType matchMode = DiffType.IDENTICAL;
  // --- node reference
  private t3.utils.references.NodeReference reference;
  // --- flagged state
  private boolean flagged;
  // --- sibling node
  private CommandField sibling;

  /**
   * Convert this node into a map.
   * 
   * @return a {@code Map} containing the type, name and value of the node
   */
  public Map toMap() {
    // Insertion order is kept so the keys come out as type, name, value. Parent, root and flags
    // are not included.
    Map result = new LinkedHashMap();
    result.put("type", type.getDescription());
    result.put("name", name);
    result.put("value", value);
    return result;
  }

  /**
   * Create a node from a map as produced by {@link #toMap()}.
   * 
   * @param nodeMap a {@code Map} containing properties to set on a node
   */
  public static CommandField fromMap(Map nodeMap) {
    // This expects the type string written by toMap. The new node has no parent or root.
    FieldType type = FieldType.fromString((String) nodeMap.get("type"));
    String name = (String) nodeMap.get("name");
    Object value = nodeMap.get("value");
    return new CommandField(name, type, value);
  }

  // ------------------------------------------------------------------
  // --- Constructor given self-specified node name and type.
  // ------------------------------------------------------------------
  public CommandField(String argName, FieldType argType) {
    // This leaves the parent, root and value null.
    name = argName;
    type = argType;
  }

  // ------------------------------------------------------------------
  // --- Constructor given self-specified node name, value, and type.
  // ------------------------------------------------------------------
  public CommandField(String argName, FieldType argType, Object argValue) {
    this(argName, argType);
    value = argValue;
  }

  // ------------------------------------------------------------------
  // --- Constructor given parent node
  // ------------------------------------------------------------------
  public CommandField(CommandField argParent, String argName,
      FieldType argType) {
    parent = argParent;
    name = argName;
    type = argType;
  }

  // ------------------------------------------------------------------
  // --- Constructor given parent node
  // ------------------------------------------------------------------
  public CommandField(CommandField argParent, String argName,
      FieldType argType, Object argValue) {
    parent = argParent;
    name = argName;
    type = argType;
    value = argValue;
  }

  // ------------------------------------------------------------------
  // --- Set parent node
  // ------------------------------------------------------------------
  public void setParent(CommandField argParent) {
    parent = argParent;
  }

  public Optional findAttribute(Class attributeType) {
    // Returns empty when no attribute has been set yet or when none is stored for this class.
    return Optional.ofNullable(attributes != null ? attributes.get(attributeType) : null);
  }

  /**
   * The nearest node that holds the attribute wins, searching from this node up through its
   * parents.
   */
  public Optional findInheritedAttribute(Class attributeType) {
    CommandField node = this;
    while (node != null) {
      Optional value = node.findAttribute(attributeType);
      if (value.isPresent())
        return value;
      node = node.getParent();
    }
    return Optional.empty();
  }

  /**
   * The supplier runs only when no attribute is stored for this class.
   */
  public Object computeAttribute(Class attributeType, Supplier supplier) {
    initAttributes();
    return attributes.computeIfAbsent(attributeType, key -> supplier.get());
  }

  public void setAttribute(Class attributeType, Object attribute) {
    initAttributes();
    attributes.put(attributeType, attribute);
  }

  /**
   * Synchronized so that two first callers cannot each create a map and lose the other's entries.
   */
  private synchronized void initAttributes() {
    if (attributes == null)
      attributes = new ConcurrentHashMap();
  }

  // ------------------------------------------------------------------
  // --- Get/set field type
  // ------------------------------------------------------------------
  public FieldType getType() {
    return type;
  }

  public void setType(FieldType ft) {
    type = ft;
  }

  public Object getValue() {
    return value;
  }

  public Object evaluate(EvalContext context) {
    return context.evaluate(this);
  }

  // ------------------------------------------------------------------
  // --- Set this node's value.
  // ------------------------------------------------------------------
  public void setValue(Object argValue) {
    value = argValue;
  }

  // ------------------------------------------------------------------
  // --- Return the name of this node.
  // ------------------------------------------------------------------
  public String getName() {
    return name;
  }

  // ------------------------------------------------------------------
  // --- Set node name.
  // ------------------------------------------------------------------
  public void setName(String argName) {
    name = argName;
  }

  // ------------------------------------------------------------------
  // --- Return the parent of this node.
  // ------------------------------------------------------------------
  public CommandField getParent() {
    return parent;
  }

  public CommandField getTopAncestor() {
    CommandField top = this;
    while (top != null && top.getParent() != null)
      top = top.getParent();
    return top;
  }

  // ------------------------------------------------------------------
  // --- Answer true if this node is a root node.
  // ------------------------------------------------------------------
  public boolean isRootNode() {
    return false; // override me
  }

  // ------------------------------------------------------------------
  // --- Answer true if argNode is an ancestor of this node
  // ------------------------------------------------------------------
  public boolean hasAncestor(CommandField argNode) {
    // Starts at the parent, so a node is never its own ancestor.
    CommandField ancestor = parent;
    while (ancestor != null) {
      if (ancestor == argNode)
        return true;
      ancestor = ancestor.parent;
    }
    return false;
  }

  // ------------------------------------------------------------------
  // --- Answer true if this node is left out of what is shown.
  // ------------------------------------------------------------------
  public boolean isHidden() {
    return false; // override me
  }

  // ------------------------------------------------------------------
  // --- Get the number of nodes.
  // ------------------------------------------------------------------
  public int getChildCount() {
    return 0; // override me
  }

  // ------------------------------------------------------------------
  // --- Return subnode with name argName if present, null otherwise.
  // ------------------------------------------------------------------
  public CommandField getChild(String argName) {
    return null; // override me
  }

  public Collection getSiblings() {
    Collection results = new ArrayList();
    // Requires a parent. Siblings are matched by identity, so equal-valued nodes are still kept.
    for (Iterator iter = parent.getChildren().iterator(); iter.hasNext();) {
      Object node = iter.next();
      if (node instanceof CommandField && node != this) {
        results.add((CommandField) node);
      }
    }
    return results;
  }

  // ------------------------------------------------------------------
  // --- Return true if pinned flag is set.
  // ------------------------------------------------------------------
  public boolean isPinned() {
    return pinned;
  }

  // ------------------------------------------------------------------
  // --- Sets pinned flag.
  // ------------------------------------------------------------------
  public void setPinned(boolean argPinState) {
    pinned = argPinState;
  }

  // ------------------------------------------------------------------
  // --- Return true if modified.
  // ------------------------------------------------------------------
  public boolean isModified() {
    return modified;
  }

  // ------------------------------------------------------------------
  // --- Set the modified flag.
  // ------------------------------------------------------------------
  public void setModified(boolean modifiedIn) {
    modified = modifiedIn;
  }

  // ------------------------------------------------------------------
  // --- Return the note
  // ------------------------------------------------------------------
  public String getNote() {
    return note;
  }

  // ------------------------------------------------------------------
  // --- Sets the note
  // ------------------------------------------------------------------
  public void setNote(String argNote) {
    note = argNote;
  }

  // ------------------------------------------------------------------
  // --- Return a link to the root of the document.
  // ------------------------------------------------------------------
  public KeyedDocument getRoot() {
    return root;
  }

  // ------------------------------------------------------------------
  // --- Return the root field's MongoDB _id
  // ------------------------------------------------------------------
  public Object getRootId() {
    // Returns null when this node has no root document.
    if (root != null)
      return root.findByKeyName();
    return null;
  }

  /**
   * get the root's key value
   * 
   * @return the root key value (for example, BSON _id)
   */
  public Object getRootKey() {
    // Returns null when this node has no root document.
    if (root != null)
      return root.getValueByKey();
    return null;
  }

  public Object resolveRootValue(EvalContext env) {
    // Returns null without evaluating when there is no root document.
    return root != null ? root.evaluate(env) : null;
  }

  // ------------------------------------------------------------------
  // --- Return the dotted name of this node, with respect to the root.
  // ------------------------------------------------------------------
  public String getPath() {
    // The walk stops at the first KeyedDocument ancestor, so the document's own name is never
    // included. For example, field "b" under "a" under a document gives "a.b".
    StringBuilder path = new StringBuilder(name);
    CommandField node = parent;
    while (node != null) {
      if (node instanceof KeyedDocument)
        break;
      path.insert(0, '.');
      path.insert(0, node.name);
      node = node.parent;
    }
    return path.toString();
  }

  // ------------------------------------------------------------------
  // --- Get a vector of names for this field's ancestors with respect
  // --- to the root.
  // ------------------------------------------------------------------
  public List getPathNames() {
    // Names are in the same order as getPath, outermost first, and end with this node's name.
    List path = new ArrayList();
    path.add(name);
    CommandField node = parent;
    while (node != null) {
      if (node instanceof KeyedDocument)
        break;
      path.add(0, node.name);
      node = node.parent;
    }
    return path;
  }

  /**
   * return a document path to this node
   */
  public List getPathNodes() {
    // Holds the nodes rather than their names, outermost first, ending with this node. The root
    // document is excluded.
    List result = new ArrayList();
    result.add(this);
    CommandField node = parent;
    while (node != null) {
      if (node instanceof KeyedDocument)
        break;
      result.add(0, node);
      node = node.parent;
    }
    return result;
  }

  // ------------------------------------------------------------------
  // --- Answer true if my parent is a document
  // ------------------------------------------------------------------
  public boolean isChildOfDocument() {
    return parent != null && parent.getType() == FieldType.DOCUMENT;
  }

  // ------------------------------------------------------------------
  // --- Answer true if my dotted name path to the root is the same
  // --- as the root's key name.
  // ------------------------------------------------------------------
  public boolean isRootPath() {
    // Compares this node's dotted path with the root's key name. For example, a top-level "_id"
    // field matches a key name of "_id".
    String path = getPath();
    if (getRoot() == null)
      return false;
    return path.equals(getRoot().getKeyName());
  }

  // ------------------------------------------------------------------
  // --- Answer true if this node is an element of an array.
  // ------------------------------------------------------------------
  public boolean isInArray() {
    return parent != null && parent.getType() == FieldType.ARRAY;
  }

  // ------------------------------------------------------------------
  // --- Return the linked array field.
  // ------------------------------------------------------------------
  public ArrayField getLink() {
    return link;
  }

  // ------------------------------------------------------------------
  // --- Get match mode.
  // ------------------------------------------------------------------
  public DiffType getMatchMode() {
    return matchMode;
  }

  // ------------------------------------------------------------------
  // --- Set match mode.
  // ------------------------------------------------------------------
  public void setMatchMode(DiffType matchModeIn) {
    matchMode = matchModeIn;
  }

  public t3.utils.references.NodeReference getReference() {
    return reference;
  }

  public void setReference(t3.utils.references.NodeReference reference) {
    this.reference = reference;
  }

  public void applyMatchMode(DiffType diffType) {
    this.matchMode = diffType;
  }

  public CommandField getSibling() {
    return sibling;
  }

  public void setSibling(CommandField sibling) {
    this.sibling = sibling;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  /**
   * resolve a path vector of nodes, matching their names and types
   * 
   * @param path the vector of nodes whose names and types are followed
   * @param fromIndex the index of the first node in the vector to be used
   * @return the node at the end of the path, or null if the path cannot be resolved
   */
  public CommandField resolveFrom(List path, int fromIndex) {
    // The path nodes act only as templates; their names and types are matched, not their identity.
    return resolveRange(path, fromIndex, path.size());
  }

  public CommandField resolveRange(List path, int fromIndex, int toIndex) {
    // A null path, or a range with no elements, resolves to this node.
    if (path == null)
      return this;
    CommandField node = this;
    // toIndex is clamped to the path length, so an oversized bound is harmless.
    int n = Math.min(path.size(), toIndex);
    for (int k = fromIndex; k < n; k++) {
      CommandField pathNode = (CommandField) path.get(k);
      // Only subdocuments and arrays can be descended into. Any other node ends the walk with
      // null.
      if (node instanceof CommandSubdocument)
        node = node.getChild(pathNode.name);
      else if (node instanceof ArrayField)
        node = ((ArrayField) node).getElementByIndex(pathNode.name);
      else
        node = null;
      // The name must match and the type must match too. A same-named child of another type fails
      // the whole path.
      if (node == null || node.getType() != pathNode.type)
        return null;
    }
    return node;
  }

  public CommandField resolveSegments(List segments) {
    if (segments.isEmpty())
      return this;
    CommandField node = this;
    for (int k = 0; k < segments.size(); k++) {
      String segment = (String) segments.get(k);
      // Wildcard segments are skipped without moving, so "a.$.b" resolves the same as "a.b".
      if (segment.equals(WILDCARD_SEGMENT))
        continue;
      if (node instanceof CommandSubdocument)
        node = node.getChild(segment);
      else if (node instanceof ArrayField)
        node = ((ArrayField) node).getElementByIndex(segment);
      else
        node = null;
      // Any missing step makes the whole lookup return null.
      if (node == null)
        return null;
    }
    return node;
  }

  /**
   * resolve a dot-separated path from this node
   * 
   * @param path a dot-separated path, e.g. "foo.bar.baz"
   * @return the node at the end of the path, or null if the path cannot be resolved
   */
  public CommandField resolve(String path) {
    if (path == null)
      return null;
    // Splits on literal dots. Java drops trailing empty parts, so "a.b." resolves like "a.b".
    String[] names = path.split("\\.");
    List segments = Arrays.asList(names);
    return resolveSegments(segments);
  }

  // ------------------------------------------------------------------
  // --- Returns the value object buried in the field hierarchy at the
  // --- given path, or null if the path cannot be followed.
  // ------------------------------------------------------------------
  public Object getValueAtPath(String fullPath) {
    if (fullPath == null)
      return null;
    String[] pathTokens = fullPath.split("\\.");
    List path = Arrays.asList(pathTokens);
    CommandField node = resolveSegments(path);
    // A missing path and a node whose value is null both return null.
    if (node == null)
      return null;
    return node.getValue();
  }

  public CommandField getMatchRoot() {
    // Only match modes in ONE_SIDE_ONLY have a match root; every other mode, including null, gives
    // null.
    if (matchMode != null && DiffType.ONE_SIDE_ONLY.contains(matchMode)) {
      CommandField matchRoot = this;
      // The walk climbs while the parent shares this node's mode and returns the highest such
      // node.
      while (matchRoot.parent != null
          && matchMode.equals(matchRoot.parent.matchMode)) {
        matchRoot = matchRoot.parent;
      }
      return matchRoot;
    }
    return null;
  }

  // ------------------------------------------------------------------
  // --- Compares to a value.
  // ------------------------------------------------------------------
  public boolean valueEquals(CommandField t3target) {

    // Can only compare with another node
    if (t3target == null)
      return false;

    // Special handling for regular regex fields.
    if (value instanceof Pattern) {
      // Pattern does not override equals, so two patterns are compared by their flags and source
      // text.
      if (t3target.value instanceof Pattern) {
        Pattern mine = ((Pattern) value);
        Pattern yours = ((Pattern) t3target.value);
        return mine.flags() == yours.flags()
            && mine.pattern().equals(yours.pattern());
      } else
        return false;
    }
    // Special handling for binary fields
    else if (value instanceof byte[]) {
      // Array equals compares identity, so byte contents are compared instead.
      if (t3target.value instanceof byte[]) {
        return Arrays.equals((byte[]) value, (byte[]) t3target.value);
      } else
        return false;
    }

    // Two null values count as equal.
    return value == null ? t3target.value == null : value.equals(t3target.value);

  }

  // ------------------------------------------------------------------
  // --- Answers true if the node has no contents.
  // ------------------------------------------------------------------
  public boolean isEmpty() {
    // Null, empty strings, zero-length object arrays and empty collections count as empty. A
    // byte[] is not an Object[], so a non-null byte array is never empty.
    if (value == null)
      return true;
    if (value instanceof String)
      return ((String) value).isEmpty();
    if (value instanceof Object[])
      return ((Object[]) value).length == 0;
    if (value instanceof Collection)
      return ((Collection) value).isEmpty();
    return false;
  }

  // ------------------------------------------------------------------
  // --- Answers true if the node has not been emptied
  // ------------------------------------------------------------------
  public final boolean hasValue() {
    return !isEmpty();
  }

  // ------------------------------------------------------------------
  // --- Return a String description of this node.
  // ------------------------------------------------------------------
  @Override
  public String toString() {
    // A null value prints as "null", so it cannot be told apart from the string "null".
    if (value == null)
      return "null";
    return value.toString();
  }

  // ------------------------------------------------------------------
  // --- Return child nodes (empty list for non-lists).
  // ------------------------------------------------------------------
  public List getChildren() {
    // The base node has no children and returns a new list on each call, so adding to it changes
    // nothing.
    return Lists.newArrayList();
  }

  public List getDescendants() {
    return Lists
        .newArrayList(new DocumentTraverser(this).preOrderTraversal(this));
  }

  public List getLeaves() {
    List result = new ArrayList();
    // Containers recurse into their children. An empty container adds nothing, while a scalar adds
    // itself.
    if (!isLeaf())
      for (CommandField child : (List<CommandField>) getChildren())
        result.addAll(child.getLeaves());
    else
      result.add(this);
    return result;
  }

  public boolean isTopNode() {
    // True only when this node's root reference points to the node itself.
    return this.getRoot() == this;
  }

  public boolean isLeaf() {
    // DOCUMENT, ARRAY and OBJECT are the container types; every other type is a leaf.
    return !(getType().equals(FieldType.DOCUMENT)
        || getType().equals(FieldType.ARRAY)
        || getType().equals(FieldType.OBJECT));
  }

  private String render(boolean caseSensitive) {

    String fullText = new t3.utils.json.JsonWriter().write(this);
    if (!caseSensitive) {
      // Only the rendered text is lowercased here; applyTextTest lowercases the search term
      // itself.
      fullText = fullText.toLowerCase();
    }

    return fullText;
  }

  /**
   * The search runs over this node's rendered JSON text, so names, quotes and punctuation can
   * match as well as values.
   */
  public Object applyTextTest(String toFind, boolean caseSensitive,
      TextPredicate op) {
    String search = toFind;
    if (!caseSensitive) {
      search = search.toLowerCase(Locale.ROOT);
    }
    // We search in the rendered text.
    String fullText = this.render(caseSensitive);
    return op.apply(search, fullText);
  }

  public boolean containsText(String value, boolean caseSensitive) {
    // Any failure during rendering or matching, including a null search value, is reported as no
    // match.
    try {
      TextPredicate op = (search, text) -> {
        return text.contains(search);
      };
      return (Boolean) this.applyTextTest(value, caseSensitive, op);
    } catch (Exception e) {
      return false;
    }
  }

  public List findWords(String value, boolean caseSensitive) {
    List found = new ArrayList();
    // A blank search returns an empty list without rendering the node.
    if (StringUtils.isBlank(value)) {
      return found;
    }
    try {
      TextPredicate op = (search, text) -> {
        return NumberFormats.findWords(text, search);
      };
      // The result is whatever NumberFormats.findWords returns, cast to a list. A failure of any
      // kind gives an empty list.
      return (List) this.applyTextTest(value, caseSensitive, op);
    } catch (Exception e) {
      return found;
    }
  }

  public List findRegexMatches(String value, boolean caseSensitive) {
    List pairs = new ArrayList();
    if (StringUtils.isBlank(value)) {
      return pairs;
    }
    Pattern re;
    // Compiling happens outside the try block, so an invalid expression throws
    // PatternSyntaxException to the caller instead of returning an empty list.
    if (caseSensitive) {
      re = Pattern.compile(value, Pattern.UNICODE_CHARACTER_CLASS);
    } else {
      re = Pattern.compile(value,
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
    }
    t3.utils.json.JsonWriter writer = new t3.utils.json.JsonWriter();
    try {
      // Each pair holds a start offset and an exclusive end offset into the rendered JSON text.
      Matcher matcher = re.matcher(writer.write(this));
      while (matcher.find()) {
        pairs.add(new org.apache.commons.math3.util.Pair(matcher.start(),
            matcher.end()));
      }
      return pairs;
    } catch (Exception e) {
      return pairs;
    }
  }

  /**
   * copy without children - note no path is set
   * 
   * @return a copy holding this node's name, type and value
   */
  public CommandField copy() {
    // The parent, root, attributes and flags are not copied. The value object is shared with this
    // node, not duplicated.
    CommandField copy = new CommandField(name, type);
    copy.value = value;
    return copy;
  }

  /**
   * Register type and field aliases.
   * 
   * @param xs the Xstream instance
   */
  public static void registerConverters(XStream xs) {

    // Each field is registered under three alias names. A NoSuchFieldException stops the remaining
    // registrations and is only logged.
    xs.aliasType("t3.utils.document.h", CommandField.class);
    try {
      xs.aliasField("bgh", CommandField.class,
          CommandField.class.getDeclaredField("WILDCARD_SEGMENT").getName());
      xs.aliasField("bgi", CommandField.class,
          CommandField.class.getDeclaredField("attributes").getName());
      xs.aliasField("bgj", CommandField.class,
          CommandField.class.getDeclaredField("root").getName());
      xs.aliasField("bgk", CommandField.class,
          CommandField.class.getDeclaredField("parent").getName());
      xs.aliasField("bgl", CommandField.class,
          CommandField.class.getDeclaredField("pinned").getName());
      xs.aliasField("wB", CommandField.class,
          CommandField.class.getDeclaredField("modified").getName());
      xs.aliasField("bgm", CommandField.class,
          CommandField.class.getDeclaredField("note").getName());
      xs.aliasField("bgn", CommandField.class,
          CommandField.class.getDeclaredField("link").getName());
      xs.aliasField("bgo", CommandField.class,
          CommandField.class.getDeclaredField("matchMode").getName());
      xs.aliasField("bgp", CommandField.class,
          CommandField.class.getDeclaredField("reference").getName());
      xs.aliasField("bgq", CommandField.class,
          CommandField.class.getDeclaredField("flagged").getName());
      xs.aliasField("bgr", CommandField.class,
          CommandField.class.getDeclaredField("sibling").getName());
      xs.aliasField("bhj", CommandField.class,
          CommandField.class.getDeclaredField("WILDCARD_SEGMENT").getName());
      xs.aliasField("bhk", CommandField.class,
          CommandField.class.getDeclaredField("attributes").getName());
      xs.aliasField("bhl", CommandField.class,
          CommandField.class.getDeclaredField("root").getName());
      xs.aliasField("bhm", CommandField.class,
          CommandField.class.getDeclaredField("parent").getName());
      xs.aliasField("bhn", CommandField.class,
          CommandField.class.getDeclaredField("pinned").getName());
      xs.aliasField("wQ", CommandField.class,
          CommandField.class.getDeclaredField("modified").getName());
      xs.aliasField("bho", CommandField.class,
          CommandField.class.getDeclaredField("note").getName());
      xs.aliasField("bhp", CommandField.class,
          CommandField.class.getDeclaredField("link").getName());
      xs.aliasField("bhq", CommandField.class,
          CommandField.class.getDeclaredField("matchMode").getName());
      xs.aliasField("bhr", CommandField.class,
          CommandField.class.getDeclaredField("reference").getName());
      xs.aliasField("bhs", CommandField.class,
          CommandField.class.getDeclaredField("flagged").getName());
      xs.aliasField("bht", CommandField.class,
          CommandField.class.getDeclaredField("sibling").getName());
      xs.aliasField("bhL", CommandField.class,
          CommandField.class.getDeclaredField("WILDCARD_SEGMENT").getName());
      xs.aliasField("bhM", CommandField.class,
          CommandField.class.getDeclaredField("attributes").getName());
      xs.aliasField("bhN", CommandField.class,
          CommandField.class.getDeclaredField("root").getName());
      xs.aliasField("bhO", CommandField.class,
          CommandField.class.getDeclaredField("parent").getName());
      xs.aliasField("bhP", CommandField.class,
          CommandField.class.getDeclaredField("pinned").getName());
      xs.aliasField("wR", CommandField.class,
          CommandField.class.getDeclaredField("modified").getName());
      xs.aliasField("bhQ", CommandField.class,
          CommandField.class.getDeclaredField("note").getName());
      xs.aliasField("bhR", CommandField.class,
          CommandField.class.getDeclaredField("link").getName());
      xs.aliasField("bhS", CommandField.class,
          CommandField.class.getDeclaredField("matchMode").getName());
      xs.aliasField("bhT", CommandField.class,
          CommandField.class.getDeclaredField("reference").getName());
      xs.aliasField("bhU", CommandField.class,
          CommandField.class.getDeclaredField("flagged").getName());
      xs.aliasField("bhV", CommandField.class,
          CommandField.class.getDeclaredField("sibling").getName());
    } catch (NoSuchFieldException e) {
      Logger.error(e, "Field not found");
    }
  }

}
