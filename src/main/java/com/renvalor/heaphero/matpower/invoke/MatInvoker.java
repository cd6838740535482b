package com.renvalor.heaphero.matpower.invoke;

/**
 * Entry of the troubleshooting (heap engine) report; other classes log under its name.
 */
public class MatInvoker {
}
