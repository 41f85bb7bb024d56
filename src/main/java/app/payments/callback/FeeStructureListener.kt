/*
 * Callback for a view that is told when a fee structure is added or removed.
 */
package app.payments.callback

import co.classplus.app.data.model.payments.structure.FeeStructure
import base.BaseView

interface FeeStructureListener: BaseView{
    fun onFeeStructureAdded(feeStructure: FeeStructure)
    fun onFeeStructureRemoved(feeStructure: FeeStructure)
}
