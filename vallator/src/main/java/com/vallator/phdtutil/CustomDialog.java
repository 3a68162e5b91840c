/*
 * Wraps a JOptionPane that holds the prompt and a text field in a modal dialog. OK, or Enter in
 * the field, sets the pane's value. propertyChange then checks the text with validateText: on an
 * error it shows the message and leaves the dialog open, otherwise it stores the text and hides
 * the dialog. Any other choice stores null. Because the dialog is modal, showing it blocks until
 * it is hidden, and only then does getValidatedText hold the outcome.
 */
package com.vallator.phdtutil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Modal dialog asking for one line of text, checked by validateText before it is accepted.
 */
public class CustomDialog extends JDialog implements ActionListener, PropertyChangeListener
{
    private String m_typedText = null;
    private JTextField m_textField;
    private JOptionPane m_optionPane;
    /**
     * This is the pane value that means accept: the Integer OK_OPTION for the standard buttons, or
     * the text of button1 when custom labels are given.
     */
    private Object m_okOption;

    public CustomDialog(Frame aFrame, String title, String prompt)
    {
        this(aFrame, title, prompt, "");
    }

    public CustomDialog(Frame aFrame, String title, String prompt, String initStr)
    {
        this(aFrame, title, prompt, initStr, null, null);
    }

    public CustomDialog(Frame aFrame, String title, String prompt, String initStr, String button1, String button2)
    {
        super(aFrame, true);
        setTitle(title);
        m_textField = new JTextField(initStr, 10);
        Object[] options = null;
        m_okOption = new Integer(JOptionPane.OK_OPTION);
        if (button1 != null)
        {
            // button1 accepts and is the initial choice; button2 counts as cancel.
            options = new Object[] {button1, button2};
            m_okOption = button1;
        }
        m_optionPane = new JOptionPane(new Object[] {prompt, m_textField}, JOptionPane.QUESTION_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION, null, options, options == null ? null : options[0]);
        setContentPane(m_optionPane);
        // Closing from the title bar sets no pane value, so m_typedText keeps whatever it held,
        // null unless text was accepted.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent ce) {
                // Focus is requested once the dialog is shown, because a component that is not yet
                // showing cannot take it.
                m_textField.requestFocusInWindow();
            }
        });
        m_textField.addActionListener(this);
        m_optionPane.addPropertyChangeListener(this);
        pack();
    }

    /**
     * @return the accepted text, or null when the dialog was cancelled or closed
     */
    public String getValidatedText()
    {
        return m_typedText;
    }

    /**
     * @return null when the text may be accepted, else the message to show
     */
    public String validateText(String text)
    {
        if ((text == null) || (text.length() == 0))
            return java.util.ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Need_to_give_at_least_one_character_in_name");
        return null;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Enter in the field acts as OK: setting the value fires propertyChange.
        m_optionPane.setValue(m_okOption);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        Object value = m_optionPane.getValue();
        // This ignores events while hidden, other properties, and the UNINITIALIZED_VALUE change
        // fired by the reset below.
        if (!isVisible() || !JOptionPane.VALUE_PROPERTY.equals(e.getPropertyName())
            || value == JOptionPane.UNINITIALIZED_VALUE)
            return;
        // The reset lets a second press of the same button fire a change again, because a property
        // change with an equal old and new value is not fired.
        m_optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
        if (m_okOption.equals(value))
        {
            String error = validateText(m_textField.getText());
            if (error != null)
            {
                // After an error the dialog stays open with the text selected, ready to be
                // retyped.
                m_textField.selectAll();
                JOptionPane.showMessageDialog(this, error);
                return;
            }
            m_typedText = m_textField.getText();
        }
        else
            m_typedText = null;
        setVisible(false);
    }
}
