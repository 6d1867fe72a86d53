package calls

import vn.gov.dormelio.thamgap.R

/** The call screen's layout. */
object CallLayout {
  val INCOMING_CALL = R.layout.incoming_call
}

/** The views of the call screen's layout. */
object CallViewIds {
  val CALLER_NAME = R.id.caller_name
  val SUBTITLE = R.id.subtitle
  val REJECT_BUTTON = R.id.reject_button
  val ANSWER_BUTTON = R.id.answer_button
}
