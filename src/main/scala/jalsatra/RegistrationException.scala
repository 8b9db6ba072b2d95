/*
 * Carries the rejected ItemResult, whose string also becomes the message.
 */
package jalsatra

import com.icodici.jalsatra.node.ItemResult

class RegistrationException(val itemResult: ItemResult)
  extends JalsatraException(s"registration failed: $itemResult")
