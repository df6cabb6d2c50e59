/*
 * Single-method callback that receives the Pagamento passed to onEliminaPagamento.
 */
package com.talraro.talraro.interfaces;

import com.talraro.talraro.models.Pagamento;

public interface OnClickPagamentiEliminaDelegate {
    void onEliminaPagamento(Pagamento p);
}
