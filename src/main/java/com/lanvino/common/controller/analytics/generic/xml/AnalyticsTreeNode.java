/*
 * Builds one element of a tree parsed from an XML template, holding its element name, its
 * attributes as AnalyticsAttributeData, optional text and a parent link. Nodes are linked through
 * addChild, which sets the parent field. That link lets a node remove itself from its parent's
 * child list, or insert a deep copy of itself into it. findNodeByTemplateValue searches a whole
 * subtree by attribute template value, while getChildByName checks direct children by element
 * name.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AnalyticsTreeNode
 implements Cloneable {

    // template data provided by vendor in XML format
    private final String         mElementName;
    /**
     * Filled from the SAX attributes at construction; getAtributesList returns this same list, so
     * callers edit it directly.
     */
    private ArrayList<AnalyticsAttributeData> mAtributesList;
    private boolean              isCDATA;
    /**
     * Template data is the trimmed text from the XML file; real data starts null and is only set
     * through setRealData.
     */
    private String               mTemplateData, mRealData;
    private List<AnalyticsTreeNode>     mChildren;
    /**
     * Null for the root and for any node never passed to addChild.
     */
    private AnalyticsTreeNode          mParent;

    /**
     * Used by clone, which adds the attributes itself; the null attributes make the other
     * constructor skip its attribute loop.
     */
    private AnalyticsTreeNode(String elementName) {
        this(elementName, null);
    }


    public AnalyticsTreeNode(String elementName, Attributes attributes) {
        mElementName = elementName;
        mAtributesList = new ArrayList<AnalyticsAttributeData>();

        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                String value = attributes.getValue(i);
                mAtributesList.add(new AnalyticsAttributeData(name, value));
            }
        }
        mChildren = new ArrayList<AnalyticsTreeNode>();
    }


    public void addChild(AnalyticsTreeNode child) {
        // The parent link must be set here because removeFromParent, duplicateInParent and
        // getParent all depend on it.
        child.mParent = this;
        this.mChildren.add(child);
    }

    public String getElementName() {
        return mElementName;
    }

    public String getTemplateData() {
        return mTemplateData;
    }

    public void setTemplateData(String data) {
        this.mTemplateData = data;
    }

    public String getRealData() {
        return mRealData;
    }

    public void setRealData(String realData) {
        this.mRealData = realData;
    }

    public boolean isCDATA() {
        return isCDATA;
    }

    public void setIsCDATA(boolean isCData) {
        this.isCDATA = isCData;
    }

    public ArrayList<AnalyticsAttributeData> getAtributesList() {
        return mAtributesList;
    }

    public AnalyticsTreeNode getParent() {
        return mParent;
    }

    public List<AnalyticsTreeNode> getChildren() {
        return mChildren;
    }


    /**
     * Returns false when there is no parent; matching uses equals, which this class does not
     * override, so only this exact instance is removed.
     */
    public boolean removeFromParent() {
        boolean found = false;
        if (mParent != null) {
            for (AnalyticsTreeNode child : mParent.getChildren()) {
                if (child.equals(this)) {
                    found = true;
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is never advanced after the list changes.
                    mParent.getChildren().remove(child);
                    break;
                }
            }
        }
        return found;
    }


    /**
     * Inserts a deep copy at this node's index, so the copy sits just before the original: for
     * children [a, b, c], calling this on b gives [a, copy of b, b, c]. Returns false when there
     * is no parent.
     */
    public boolean duplicateInParent() {
        boolean found = false;
        if (mParent != null) {
            int i = 0;
            List<AnalyticsTreeNode> childrenList = mParent.getChildren();
            for (AnalyticsTreeNode child : childrenList) {
                if (child.equals(this)) {
                    found = true;
                    mParent.getChildren().add(i, this.clone());
                    break;
                }
                i++;
            }
        }
        return found;
    }


    /**
     * Depth-first pre-order search: this node is returned if any of its attributes has a template
     * value equal to tValue; otherwise each child subtree is searched in order and the first hit
     * wins, and null means no match. TextUtils.equals treats two nulls as equal, so a null tValue
     * matches an attribute whose value is null.
     */
    public AnalyticsTreeNode findNodeByTemplateValue(String tValue) {
        AnalyticsTreeNode node = null;

        for (AnalyticsAttributeData attribute : getAtributesList()) {
            String targetTValue = attribute.getTemplateValue();
            if (TextUtils.equals(targetTValue, tValue)) {
                node = this;
                break;
            }
        }

        if (node == null) {
            for (AnalyticsTreeNode child : getChildren()) {
                node = child.findNodeByTemplateValue(tValue);
                if (node != null) {
                    break;
                }
            }
        }

        return node;
    }

    /**
     * Checks direct children only and returns the first whose element name equals name, or null.
     */
    public AnalyticsTreeNode getChildByName(String name) {
        AnalyticsTreeNode result = null;
        for (AnalyticsTreeNode child : getChildren()) {
            if (TextUtils.equals(name, child.getElementName())) {
                result = child;
                break;
            }
        }
        return result;
    }

    @Override
    public AnalyticsTreeNode clone() {
        // perform deep copy of the object
        AnalyticsTreeNode node = new AnalyticsTreeNode(this.mElementName);
        // Real data is not copied, so the copy starts with null node data, while each attribute
        // clone keeps its own real value.
        node.mTemplateData = this.mTemplateData;
        node.isCDATA = this.isCDATA;

        for (AnalyticsAttributeData attribute : this.mAtributesList) {
            node.mAtributesList.add(attribute.clone());
        }

        for (AnalyticsTreeNode child : mChildren) {
            AnalyticsTreeNode childClone = child.clone();
            childClone.mParent = node;
            node.addChild(childClone);
        }

        // The copy points at the same parent but is not in that parent's child list;
        // duplicateInParent is what inserts it there.
        node.mParent = this.mParent;
        return node;
    }

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder("name:" + mElementName + " attributes(");

        if (mAtributesList != null) {
            for (AnalyticsAttributeData attr : mAtributesList) {
                sBuilder.append(attr.toString()).append("; ");
            }
        }

        sBuilder.append(")");

        return sBuilder.toString();
    }
}
