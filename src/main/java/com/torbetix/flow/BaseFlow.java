/*
 * Shared base for the flows: stores the connection and transaction session that subclasses drive
 * their steps with, and gives each flow an empty results list.
 */
package com.torbetix.flow;

import java.util.ArrayList;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.transaction.Transaction;

/**
 * Base class for the flows. Resets the session state on creation.
 */

public abstract class BaseFlow extends BaseProcess {

  protected Connection terminal;
  public Transaction session;
  protected ArrayList<Object> results;

  public BaseFlow(Connection terminal, Transaction session) {

    super(terminal, session);

    this.terminal = terminal;
    this.session = session;
    this.results = new ArrayList<Object>();
    // Resetting the state to 0 here means each flow shown starts from 0 before its completed step
    // sets its own state.
    this.session.setState(0);

  }

}
