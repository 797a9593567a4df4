package com.mathworks.project.impl.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Utility methods for editing a {@link PropertyTable}.
 */
public final class TextFieldUtils
{
    /**
     * Only static methods; the private constructor prevents instances.
     */
    private TextFieldUtils()
    {}

    /**
     * Adds to the specified {@link JTextField field} event handlers for the commit/<code>Enter</code>
     * and cancel/<code>Escape</code> keys. <code>Enter</code> stops editing in the associated
     * {@link PropertyTable table} and keeps the edit; <code>Escape</code> stops editing and cancels it.
     * In both cases the focus returns to the table.
     * 
     * @param table the {@link PropertyTable table} associated with this {@link JTextField field}.
     * @param field the {@link JTextField field} where the key or action events originate from.
     */
    public static <T> void installCommitAndCancelKeystrokes(final PropertyTable<T> table, JTextField field)
    {
        //Install actions and bindings on the editor which delegate to the table.
        field.addActionListener(new ActionListener()
        {
            //Commit on <Enter> keystroke.
            public void actionPerformed(ActionEvent e)
            {
                // false keeps the edit. Focus is returned so the table receives the next
                // keystrokes.
                table.stopEditing(false);
                table.requestFocus();
            }
        });

        field.addKeyListener(new KeyAdapter()
        {
            //Cancel on <Escape> keystroke.
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    // true discards the edit; the focus returns to the table as with Enter.
                    table.stopEditing(true);
                    table.requestFocus();
                }
            }
        });
    }
}
