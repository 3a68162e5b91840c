/*
 * Shows one SearchElement as a row of controls and keeps the element in step with them. The
 * constructor copies the element's values into the controls, builds the condition list and the
 * operand input for the selected field, and only then registers for events. After that, every
 * change to any control writes the whole row back into the element. Choosing another field refills
 * the conditions and swaps in a fresh, empty operand input at the same place in the row. The
 * operand is read through the frame's utils and unescaped before it is stored.
 */
package com.vallator.phdtutil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * One line of a search: joining operator, NOT, brackets, field, condition and value.
 * Each change is written straight into the SearchElement it shows.
 */
class CriteriaPanel extends JPanel implements ActionListener, DocumentListener
{
    /**
     * Shared with the owner of the search and changed in place, so no separate result is handed
     * back.
     */
    SearchElement m_element;
    JComboBox m_joining = new JComboBox(SearchElement.JoiningOperator.values());
    JCheckBox m_not = new JCheckBox(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("NOT"));
    JComboBox m_open = new JComboBox(SearchElement.OpenBracketOperator.values());
    JComboBox m_field;
    JComboBox m_condition = new JComboBox();
    PhDTFrame m_main;
    /**
     * Replaced each time the field changes, so it is never cached elsewhere.
     */
    FieldDisplayObject m_operand;
    JComboBox m_close = new JComboBox(SearchElement.CloseBracketOperator.values());

    public CriteriaPanel(SearchElement element, PhDTFrame main, ArrayList<FieldObject> fields, boolean isFirst, boolean isLast)
    {
	super(new FlowLayout(FlowLayout.LEFT));
	m_element = element;
	m_main = main;
	m_field = new JComboBox(fields.toArray());
	m_joining.setSelectedItem(element.getJoiningOperator());
	// The first line has nothing before it to join, so its operator is hidden, yet it is still
	// written back by actionPerformed.
	m_joining.setVisible(!isFirst);
	m_not.setSelected(element.getNot());
	m_open.setSelectedItem(element.getOpenBrackets());
	// The field is matched by id. If none matches, the first field stays selected, because a combo
	// box built from a non-empty array starts on its first item.
	for (FieldObject field : fields)
	{
	    if (field.getId() == element.getFieldId())
		m_field.setSelectedItem(field);
	}
	// Both steps depend on the selected field, so they must run after it is chosen.
	fillConditions();
	fillOperand(element.getOperand());
	m_close.setSelectedItem(element.getCloseBrackets());

	add(m_joining);
	add(m_not);
	add(m_open);
	add(m_field);
	add(m_condition);
	add(m_operand.getDisplayObject());
	add(m_close);
	// Listeners are added last, so setting the controls above fires no events that would write
	// half-built state back into the element.
	m_joining.addActionListener(this);
	m_not.addActionListener(this);
	m_open.addActionListener(this);
	m_field.addActionListener(this);
	m_condition.addActionListener(this);
	m_close.addActionListener(this);
    }

    /**
     * The operand is put in with the selected field's own input, which gives the id of a list item or person.
     */
    void fillOperand(String operand)
    {
	m_operand = FieldDisplayObject.getFieldDisplayObject();
	m_operand.init((FieldObject)m_field.getSelectedItem(), m_main, true, true, true);
	// a pooled input may come back disabled from a defect window
	m_operand.setEnabled(true);
	JComponent input = m_operand.getDisplayObject();
	// Some inputs wrap their real control in a panel, and its first child holds the value.
	if (input instanceof JPanel && input.getComponentCount() > 0)
	    input = (JComponent)input.getComponent(0);
	if (input instanceof JComboBox)
	{
	    JComboBox box = (JComboBox)input;
	    if (box.isEditable())
		box.setSelectedItem(operand);
	    // A fixed list stores an id, not an item, so items are tried in turn until operand() reads
	    // back the wanted value. With operand "7" and item ids 3, 7, 9, the loop selects index 0,
	    // then index 1, and stops. If nothing matches, the last item stays selected.
	    for (int i = 0; i < box.getItemCount() && !operand().equals(operand); i++)
		box.setSelectedIndex(i);
	    // The listener is added after the search loop, so trying items does not change the
	    // element.
	    box.addActionListener(this);
	}
	else if (input instanceof JTextComponent)
	{
	    ((JTextComponent)input).setText(operand);
	    ((JTextComponent)input).getDocument().addDocumentListener(this);
	}
	else if (input instanceof JCheckBox)
	{
	    ((JCheckBox)input).setSelected(operand.equals("true"));
	    ((JCheckBox)input).addActionListener(this);
	}
    }

    /**
     * Reads the value in the form it would be sent, then undoes the escaping. An empty number
     * input reads as the text "null".
     */
    String operand()
    {
	return PhDTUtil.extractAfterTransmission(m_main.getUtils().getValueFromComponent(m_operand.getDisplayObject()));
    }

    /**
     * Offer the conditions that suit the type of the selected field.
     */
    void fillConditions()
    {
	FieldObject field = (FieldObject)m_field.getSelectedItem();
	// the items added are told to the element as chosen: the condition it had is chosen again
	SearchElement.Condition condition = m_element.getCondition();
	m_condition.removeAllItems();
	for (SearchElement.Condition cond : SearchElement.Condition.values())
	{
	    // With no field selected, every condition is offered.
	    if (field == null || cond.validFor(field.getType()))
		m_condition.addItem(cond);
	}
	// The box is not editable, so a condition that is not offered is ignored, and the first
	// offered item stays selected.
	m_condition.setSelectedItem(condition);
    }

    public void actionPerformed(ActionEvent e)
    {
	if (e.getSource() == m_field)
	{
	    m_element.setFieldId(((FieldObject)m_field.getSelectedItem()).getId());
	    fillConditions();
	    // Removing and re-adding at the same z-order index keeps the new input between the
	    // condition and close boxes.
	    int at = getComponentZOrder(m_operand.getDisplayObject());
	    remove(at);
	    fillOperand("");
	    add(m_operand.getDisplayObject(), at);
	    revalidate();
	}
	// Any event, from whichever control, rewrites the whole row, so the element always matches
	// what is shown.
	m_element.setJoiningOperator((SearchElement.JoiningOperator)m_joining.getSelectedItem());
	m_element.setNot(m_not.isSelected());
	m_element.setOpenBrackets((SearchElement.OpenBracketOperator)m_open.getSelectedItem());
	// The box can be empty when no condition suits the field; the element then keeps its previous
	// condition.
	if (m_condition.getSelectedItem() != null)
	    m_element.setCondition((SearchElement.Condition)m_condition.getSelectedItem());
	m_element.setCloseBrackets((SearchElement.CloseBracketOperator)m_close.getSelectedItem());
	m_element.setOperand(operand());
    }

    /**
     * Each insertion or deletion stores the operand at once.
     */
    public void insertUpdate(DocumentEvent e)
    {
	m_element.setOperand(operand());
    }

    public void removeUpdate(DocumentEvent e)
    {
	m_element.setOperand(operand());
    }

    /**
     * This only reports attribute changes, which leave the text unchanged, so there is nothing to
     * store.
     */
    public void changedUpdate(DocumentEvent e)
    {
    }
}
