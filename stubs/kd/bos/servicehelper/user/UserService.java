// Stand-in for the host platform's kd.bos.servicehelper.user.UserService: the user service a filter
// builder is given (for current-user values, which the stand-in's conditions don't use).
package kd.bos.servicehelper.user;

public class UserService {
}
